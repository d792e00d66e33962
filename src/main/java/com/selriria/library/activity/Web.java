/*
 * Shows a web page in a WebView inside an activity whose options come from Intent extras: title
 * bar style, overview or zoom settings, and a Save/Share button for photos. Links with the listed
 * schemes and prefixes go to other apps; all other links load in the same view. Pages can call
 * report() through the "jsinterface" object to start a new report, but only while the view is on
 * the app_order_url site. Fullscreen video from the page replaces the content view with a
 * VideoView, and the completion and error listeners put the WebView's root view back.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.dialog.PhotoDialog;

public class Web extends SherlockFragmentActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = Web.class.toString();
    /**
     * Extra keys read in onCreate: NO_TITLE, TITLE, URL, BACK_COLOR and SUBJECT are strings, and
     * NO_TITLE counts only when present. OVERVIEW, ZOOM and PHOTO are booleans that default to
     * false.
     */
    public static final String URL = "url";
    public static final String SUBJECT = "subject";
    public static final String OVERVIEW = "overview";
    public static final String PHOTO = "photo";
    public static final String NO_TITLE = "noTitleBar";
    public static final String TITLE = "name";
    public static final String ZOOM = "zoom";
    public static final String BACK_COLOR = "backColor";
    private static final String[] BACKGROUND_BUG_MODELS = { "ADR6410LVW" };
    ProgressBar progressBar = null;
    private WebView mWebView;
    private VideoView videoView;
    /**
     * Set in onShowCustomView and used when video playback ends or fails, to tell the WebView its
     * custom view is gone.
     */
    WebChromeClient.CustomViewCallback videoViewCallback;
    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    String subject;
    /**
     * Kept in a field so the Save/Share click handler can pass the page URL to PhotoDialog.
     */
    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // Nothing is set up when wasKilled returns true, so mWebView stays null and later
        // lifecycle calls must allow for that.
        if (!app.wasKilled(this)) {
            getWindow().getAttributes().windowAnimations = R.style.Fade;
            // NO_TITLE wins: if both extras are set, the bar is hidden and TITLE is ignored.
            if (getIntent().getStringExtra(NO_TITLE) != null)
                getSupportActionBar().hide();
            else if (getIntent().getStringExtra(TITLE) != null)
                fieldOfficerCore.styleActionBar(getIntent().getStringExtra(TITLE));
            setContentView(R.layout.web_view);
            mWebView = (WebView)findViewById(R.id.mWebView);
            // After recreation the saved history is restored here and loadUrl below is skipped, so
            // the current page is not reloaded.
            if(savedInstanceState != null)
                mWebView.restoreState(savedInstanceState);
            customizeWebView(app);
            if (getIntent().getBooleanExtra(OVERVIEW, false)) {
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
            }
            // OVERVIEW and ZOOM both turn on the wide viewport, so either one is enough for it.
            if (getIntent().getBooleanExtra(ZOOM, false)) {
                mWebView.getSettings().setSupportZoom(true);
                mWebView.getSettings().setBuiltInZoomControls(true);
                mWebView.getSettings().setUseWideViewPort(true);
            }
            findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            url = getIntent().getStringExtra(URL);
            if (savedInstanceState == null) {
                mWebView.loadUrl(url);
            }
            if (getIntent().getStringExtra(BACK_COLOR) != null)
                Color.parseColor(getIntent().getStringExtra(BACK_COLOR));
            // In photo mode the layout's back button is reused as Save/Share and opens PhotoDialog
            // with the loaded URL and the SUBJECT extra.
            if (getIntent().getBooleanExtra(PHOTO, false)) {
                subject = getIntent().getStringExtra(SUBJECT);
                Button back = (Button) findViewById(R.id.back);
                back.setVisibility(View.VISIBLE);
                back.setText("Save/Share");
                back.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FragmentManager fm = getSupportFragmentManager();
                        PhotoDialog dialog = new PhotoDialog(url, subject);
                        try {
                            dialog.show(fm,"");
                        }
                        catch(Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                });
            }
        }
    }
    /**
     * Turns on JavaScript and plugins, exposes the report bridge, and installs clients that track
     * progress, take over fullscreen video, silence alerts and route links.
     */
    private void customizeWebView(AppOrderApplication app) {
        mWebView = (WebView)findViewById(R.id.mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "jsinterface");
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                    // At 100 the page is scrolled back to the top and the bar is hidden, ready for
                    // the next load.
                    if (progress == 100) {
                        mWebView.scrollTo(0, 0);
                        progressBar.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "zoomed out");
                    }
                }
            }
            // Acts only when the custom view is a FrameLayout whose focused child is a VideoView.
            // Any other custom view is left to the default handling.
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                if (view instanceof FrameLayout) {
                    FrameLayout frame = (FrameLayout) view;
                    if (frame.getFocusedChild() instanceof VideoView) {
                        videoViewCallback = callback;
                        videoView = (VideoView) frame.getFocusedChild();
                        // The VideoView must leave its parent frame before setContentView can
                        // attach it to the window.
                        frame.removeView(videoView);
                        setContentView(videoView);
                        videoView.setOnCompletionListener(Web.this);
                        videoView.setOnErrorListener(Web.this);
                        videoView.start();
                    }
                }
            }
            // Confirming at once and returning true means no alert dialog appears and the page's
            // script goes on.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }
        });
        final Activity web = this;
        mWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(web, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.spinner).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")
                        || url.startsWith("geo:")
                        || url.startsWith("tel:")
                        || url.startsWith("https://mobile.twitter")
                        || url.startsWith("https://twitter")
                        || url.startsWith("http://twitter")
                        || url.startsWith("https://www.mobile.twitter")
                        || url.startsWith("http://www.twitter")
                        || url.startsWith("https://maps.google")
                        || url.startsWith("http://maps.google")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    findViewById(R.id.spinner).setVisibility(View.VISIBLE);
                    view.loadUrl(url);
                }
                // Returns true in both branches, so the WebView never loads a link by itself. The
                // else branch loads it explicitly.
                return true;
            }
        });
    }
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward history into the same bundle that onCreate reads on
        // recreation.
        if (outState != null && mWebView != null)
            mWebView.saveState(outState);
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mWebView != null)
            mWebView.restoreState(savedInstanceState);
    }
    /**
     * Passes only URL and TITLE, so the opened page gets a styled title bar and every boolean
     * option stays off.
     */
    public static void showWebPage(Activity activity, String url, String name) {
        Intent intent = new Intent(activity, Web.class);
        intent.putExtra(Web.URL, url);
        intent.putExtra(Web.TITLE, name);
        activity.startActivity(intent);
    }
    /**
     * Order matters: playback stops, the WebView is told the custom view is hidden, then the web
     * layout is shown again.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "Video complete");
        videoView.stopPlayback();
        videoViewCallback.onCustomViewHidden();
        setContentView(mWebView.getRootView());
    }
    /**
     * Shows the web layout first, then stops playback and hides the custom view. Returning false
     * reports the error as not handled.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d(TAG, "Video error");
        setContentView(mWebView.getRootView());
        videoView.stopPlayback();
        videoViewCallback.onCustomViewHidden();
        return false;
    }
    /**
     * Back goes one step back in the page history, or closes the activity when there is none. The
     * key is consumed either way, and other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final int action = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (mWebView.canGoBack())
                        mWebView.goBack();
                    else
                        finish();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * The action bar's home item closes the activity. Every other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
    public class JavaScriptInterface {
        Activity mContext;
        JavaScriptInterface(Activity c) {
            mContext = c;
        }
        @JavascriptInterface
        public void report(final String id) {
            // Bridge calls arrive off the UI thread, so the WebView and application work is posted
            // to the UI thread.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "REPORT:" + id);
                    // Ignores calls unless the current URL starts with the app_order_url string
                    // resource, so other sites loaded in the view cannot start reports.
                    if (mWebView.getUrl() == null || !mWebView.getUrl().startsWith(getString(R.string.app_order_url)))
                        return;
                    AppOrderApplication app = (AppOrderApplication)getApplication();
                    // A JavaScript undefined argument arrives as null or the text "undefined", and
                    // either one selects the default report type.
                    if (id == null || id.equals("undefined"))
                        app.setReportType();
                    else
                        app.setWorkingReportType(id);
                    app.getWorkingReportType().setDetails(null); //start a new report
                    fieldOfficerCore.startNewReport(Web.this);
                }
            });
        }
    }
    /**
     * Calls WebView.onPause by name through reflection. Any failure is swallowed, including the
     * NullPointerException from invoke when setup was skipped and mWebView is null.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);
        } catch (Exception ignored) {}
    }
    /**
     * Mirrors onPause: calls WebView.onResume through reflection and ignores any exception.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);
        } catch (Exception ignored) {}
    }
}
