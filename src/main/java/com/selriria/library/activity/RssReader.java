/*
 * Shows an RSS feed inside a WebView as one generated HTML page and lets the user filter it with a
 * search query. onCreate reads the feed URL from the intent, sets up the WebView and starts
 * getFeed, which downloads and parses the feed on a worker thread into items and then loads the
 * HTML built by makeHtml. A search intent arriving through onNewIntent stores the query in
 * searchText and rebuilds the page from the same items. The found counter, filled by addDiv, gives
 * the match count shown in a toast. Back navigation walks the WebView history before closing the
 * screen.
 */
package com.selriria.library.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

public class RssReader extends SherlockFragmentActivity {
	
	private static final String TAG = RssReader.class.toString() + ": ";
	private WebView mWebView;
	private String url;
	private String url_base;
	public static final String URL = "URL";
	public static final String TITLE = "TITLE";
	protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	private List<RSSItem> items = new ArrayList<RSSItem>();
	/**
	 * Replaced with a new builder on every makeHtml call, so no output carries over between
	 * builds.
	 */
	private StringBuilder sb;
	/**
	 * Number of items written by the latest makeHtml call.
	 */
	private int found = 0;
	/**
	 * Empty or blank means no filtering; only a search intent changes it.
	 */
	private String searchText = "";
	private MenuItem searchMenuItem;
	/**
	 * Prefix that makes the viewer fetch and render a PDF; the target URL is appended as it is,
	 * without encoding.
	 */
	private static final String GOOGLE_DOCS_URL = "https://docs.google.com/gview?embedded=true&url=";
	/**
	 * Anchor template, filled with the escaped link and then the escaped title of one item.
	 */
	private static final String LINK = "<a href=\"%s\">%s</a>";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			url = getIntent().getStringExtra(URL);
			setContentView(R.layout.web_view);
			if (getIntent().getStringExtra(TITLE) != null) {
				fieldOfficerCore.styleActionBar(getIntent().getStringExtra(TITLE));
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			mWebView = (WebView) findViewById(R.id.mWebView);
			mWebView.getSettings().setAppCacheMaxSize(8388608L);
			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.getSettings().setAppCacheEnabled(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Links tapped inside the page load in this same WebView; the spinner is shown here
			// and hidden again when any page finishes.
			mWebView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					findViewById(R.id.spinner).setVisibility(View.VISIBLE);
					// PDF links go through the document viewer, and other links load directly.
					// Returning true tells the WebView the load was handled here.
					if (url.endsWith(".pdf")) {
						view.loadUrl(GOOGLE_DOCS_URL + url);
					} else {
						view.loadUrl(url);
					}
					return true;
				};
				
				public void onPageFinished(WebView view, String url) {
					findViewById(R.id.spinner).setVisibility(View.GONE);
				}
			});
			String[] url_parts = url.split("/");
			url_base = url_parts[0] + "//" + url_parts[2] + "/";
			getFeed();
		}
	}
	
	/**
	 * Network loading and parsing run on a new thread, and only the WebView update is posted back
	 * through runOnUiThread. Any failure, such as an unreachable feed or a parse error, is only
	 * logged and leaves the page empty.
	 */
	private void getFeed() {
		Thread t = new Thread() {
			public void run() {
				try {
					RSSReader reader = new RSSReader();
					RSSFeed rss = reader.load(url);
					items = rss.getItems();
					final String html = makeHtml();
			        runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// URLEncoder turns spaces into '+' and encodes a literal '+' as %2B,
							// so replacing '+' restores only the spaces while characters such as
							// '#' and '%' stay escaped for loadData.
							mWebView.loadData(URLEncoder.encode(html).replaceAll("\\+", " ") , "text/html", null);
						}
					});								
				} catch (Exception e) {
					Log.e("", TAG + e.toString());
				}
			}
		};

		t.start();
	}
	
	/**
	 * Matching is case-insensitive on title or description: the query "Rain" keeps an item titled
	 * "Heavy rain" because both sides are lowercased. The BASE element lets relative links and
	 * images in descriptions resolve against the feed's host.
	 */
	private String makeHtml() {
		found = 0;
		sb = new StringBuilder();
		sb.append(String.format("<html><head><BASE href=\"%s\"></head><body>", url_base));
		for (RSSItem item: items) {
			if (searchText == null || searchText.trim().equals("")) {
				addDiv(item, sb);
			} else {
				String lwc = searchText.toLowerCase();
				if (lcNotNull(item.getTitle()).contains(lwc) || lcNotNull(item.getDescription()).contains(lwc)) {
					addDiv(item, sb);
				}
			}
		}
		sb.append("</body></html>");
		return sb.toString();
	}
	
	/**
	 * Null-safe lowercasing, so an item without a title or description simply fails to match on
	 * that field.
	 */
	private String lcNotNull(String in) {
		return (in == null) ? "" : in.toLowerCase();
	}
	
	/**
	 * Link and title are HTML-escaped, and a null value prints as the text null through
	 * String.valueOf. The description is appended as raw HTML, so its markup renders.
	 */
	private void addDiv(RSSItem item, StringBuilder sb) {
		found++;
		sb.append("<div style=\"border-bottom-style:solid; border-bottom-width:1px; padding-top:10px;\">");
		sb.append(String.format(LINK, TextUtils.htmlEncode(String.valueOf(item.getLink())), TextUtils.htmlEncode(String.valueOf(item.getTitle()))));
		sb.append(item.getDescription());
		sb.append("</div>");
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean ret = false;
		switch(item.getItemId()) {
			case android.R.id.home:
				back();
				ret = true;
				break;
		}
		return ret;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (event.getAction() == KeyEvent.ACTION_DOWN){
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
		    	back();
	            return true;
	        }
	    }

	    return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Steps back through pages opened from feed links first and closes the activity only when the
	 * WebView has no history. Both the up button and the back key use this.
	 */
	private void back() {
    	if (mWebView.canGoBack()) {
    		mWebView.goBack();
    	} else {
    		finish();
    	}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that a finished search can collapse the search view; the menu is seeded with the
		// current query.
		searchMenuItem = fieldOfficerCore.addSearchMenu(menu, searchText);
		return true;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG, "new intent");
		// Filters the items already downloaded without fetching again. If the feed has not loaded
		// yet, the page is empty and the toast reports 0 results.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchText = intent.getStringExtra(SearchManager.QUERY);
			Log.i(TAG, searchText);
			String html = makeHtml();
			mWebView.loadData(URLEncoder.encode(html).replaceAll("\\+", " "), "text/html", null);
			searchMenuItem.collapseActionView();
			Toast toast = Toast.makeText(this, found + " results", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
	}

	

}
