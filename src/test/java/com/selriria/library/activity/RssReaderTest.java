/*
 * Checks the feed screen, which fetches an RSS feed from the test backend and renders its items as
 * an HTML page loaded into a WebView. incidentsFeed() starts the app, then opens RssReader with a
 * URL and title extra, waiting until the WebView has page data. Tests decode that URL-encoded data
 * and count item blocks with count(). search() sends an ACTION_SEARCH intent to the open screen
 * and returns the page loaded after it. The WebViewClient is also checked for how it routes PDF
 * links and other links.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
	/**
	 * Opening tag of each item's block in the rendered page; counting it gives the number of items
	 * shown.
	 */
	private static final String ITEM = "<div style=\"border-bottom-style:solid; border-bottom-width:1px; padding-top:10px;\">";
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/** RssReader as a menu configuration would start it (no screen in the tree does), once its feed is rendered. */
	private RssReader incidentsFeed() {
		AppDriver.startApp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssReader.class);
		// The feed is served by the test backend on port 8765.
		intent.putExtra(RssReader.URL, "http://127.0.0.1:8765/rss/Incidents");
		intent.putExtra(RssReader.TITLE, "Incident feed");
		RssReader rss = (RssReader) AppDriver.launch(intent);
		final WebView webView = (WebView) rss.findViewById(R.id.mWebView);
		// The page is loaded once the feed has been fetched, so the test waits until the WebView's
		// last load data is set.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return shadowOf(webView).getLastLoadData() != null;
			}
		}));
		return rss;
	}

	/**
	 * Counts occurrences of part, moving one character past each hit, so overlapping matches count
	 * too: "aaa" holds "aa" twice.
	 */
	private static int count(String html, String part) {
		int n = 0;
		for (int at = html.indexOf(part); at >= 0; at = html.indexOf(part, at + 1)) {
			n++;
		}
		return n;
	}

	@Test
	public void feedItemsAreShownAsLinks() throws Exception {
		RssReader rss = incidentsFeed();
		// The load data is URL-encoded and is decoded before matching.
		String html = URLDecoder.decode(shadowOf((WebView) rss.findViewById(R.id.mWebView)).getLastLoadData().data, "UTF-8");
		assertEquals("Incident feed", rss.getSupportActionBar().getTitle());
		// The BASE tag points relative links at the server root.
		assertTrue(html.startsWith("<html><head><BASE href=\"http://127.0.0.1:8765/\"></head><body>"));
		// The backend's incidents feed holds four items.
		assertEquals(4, count(html, ITEM));
		assertTrue(html.contains("<a href=\"http://127.0.0.1:8765/report/getXml?id=521\">Leaking hydrant</a><p>Incident (open)</p>"));
		assertTrue(html.contains(">Pothole on 3rd St</a>"));
		assertTrue(html.contains(">Streetlight out on Oak Ave</a>"));
		assertTrue(html.contains(">Graffiti on reservoir fence</a>"));
	}

	@Test
	public void searchKeepsTheItemsWithTheWordAndToastsTheCount() throws Exception {
		RssReader rss = incidentsFeed();
		// Three of the four items match, and the toast reports that count.
		String html = URLDecoder.decode(search(rss, "RIVERTON"), "UTF-8");
		assertEquals("3 results", ShadowToast.getTextOfLatestToast());
		assertEquals(3, count(html, ITEM));
		assertTrue(html.contains(">Leaking hydrant</a>"));
		assertTrue(html.contains(">Pothole on 3rd St</a>"));
		assertTrue(html.contains(">Graffiti on reservoir fence</a>"));
		assertFalse(html.contains(">Streetlight out on Oak Ave</a>"));
	}

	/** What the search menu's SearchView sends, back to this singleTop screen: the page data then loaded. */
	private static String search(RssReader rss, String text) {
		// The screen stays open and receives the search through newIntent; the page it loads then
		// is read back.
		Intent query = new Intent(Intent.ACTION_SEARCH).setClass(rss, RssReader.class).putExtra(SearchManager.QUERY, text);
		AppDriver.newIntent(rss, query);
		return shadowOf((WebView) rss.findViewById(R.id.mWebView)).getLastLoadData().data;
	}

	@Test
	public void searchResultsWithHashAndPercentSignsAreLoadedWhole() throws Exception {
		// Seeds one more incident whose title holds both '#' and '%'.
		Server.incident("1", "Hydrant #12 is 50% open", null, null);
		String data = search(incidentsFeed(), "hydrant");
		// the WebView reads the data as a URL: a '#' would end the page there
		assertFalse(data.contains("#"));
		// Once decoded, the title comes through whole, with its '%' intact.
		assertTrue(URLDecoder.decode(data, "UTF-8").contains(">Hydrant #12 is 50% open</a>"));
	}

	@Test
	public void titlesWithAngleBracketsShowAsText() throws Exception {
		Server.incident("1", "Sign <Keep Right> bent", null, null);
		RssReader rss = incidentsFeed();
		String html = URLDecoder.decode(shadowOf((WebView) rss.findViewById(R.id.mWebView)).getLastLoadData().data, "UTF-8");
		// Angle brackets in a title are escaped as entities, so they show as text and not as
		// markup.
		assertTrue(html.contains(">Sign &lt;Keep Right&gt; bent</a>"));
	}

	@Test
	public void pdfLinksOpenInTheDocumentViewer() {
		RssReader rss = incidentsFeed();
		WebView webView = (WebView) rss.findViewById(R.id.mWebView);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A link ending in .pdf is overridden and loaded as the viewer URL with the PDF address
		// embedded after url=.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8765/r/map.pdf"));
		assertEquals("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1:8765/r/map.pdf", shadowOf(webView).getLastLoadedUrl());
		// Other links are also overridden and loaded unchanged in the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8765/report/getXml?id=521"));
		assertEquals("http://127.0.0.1:8765/report/getXml?id=521", shadowOf(webView).getLastLoadedUrl());
	}
}
