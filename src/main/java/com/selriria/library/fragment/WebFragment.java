/*
 * Shows the page at url in a WebView with JavaScript, app cache, file access and plugins enabled,
 * a spinner while loading, and a back button that appears only when there is history to go back
 * to. Callers set url and fitPage through the setters before the view is created, and both are
 * kept across recreation through the saved state bundle. The WebViewClient sends mailto, geo, tel,
 * Twitter and Google Maps links to other apps with ACTION_VIEW and loads everything else in place.
 * showSpinner and hideSpinner keep the spinner, back button and fetching flag in step, and
 * setMenuVisibility uses that flag to clear a stale spinner.
 */
package com.selriria.library.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.activity.common.FieldOfficerCore;

public class WebFragment extends SherlockFragment {

    private final String TAG = WebFragment.class.toString();

    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(
            (SherlockFragmentActivity) getActivity());


    View view;

    protected WebView mWebView;
    protected String url;
    /**
     * Drawable resource id. Only values above 0 are drawn over the page, so the default -1 means
     * no watermark.
     */
    protected int watermark = -1;
    private boolean fetching = false;
    /**
     * When true, pages open zoomed out to their content width through overview mode and a wide
     * viewport.
     */
    protected boolean fitPage = false;
    /**
     * When true, the web view keeps its own background instead of taking the FieldOfficerCore
     * color.
     */
    protected boolean transparent = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // url holds only the address given to setUrl, because in-page navigation never updates it.
        // A recreated fragment therefore reloads that starting page, not the page last viewed.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            fitPage = savedInstanceState.getBoolean("fitPage");
        }
        view = inflater.inflate(R.layout.web_view, container, false);
        ImageView iv = (ImageView) view.findViewById(R.id.image);

        mWebView = (WebView) view.findViewById(R.id.mWebView);
        if (!transparent) {
            mWebView.setBackgroundColor(fieldOfficerCore.getBackgroundColor(getActivity()));
        }
        if (watermark > 0) {
            iv.setImageResource(watermark);
            iv.setVisibility(View.VISIBLE);
        }

        if (fitPage) {
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
        }
        fieldOfficerCore.setBackgroundColor(getActivity(), view);
        mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState( WebSettings.PluginState.ON );

        setWebChromeClient();

        setWebViewClient(view);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mWebView.goBack();
            }
        });

        mWebView.requestFocus(View.FOCUS_DOWN);
        // Requests focus on press and release so the WebView gains focus when touched. Returning
        // false leaves the event to the WebView's normal handling.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Shown before loadUrl, so the spinner stays up until onPageFinished or onReceivedError
        // hides it.
        showSpinner();

        mWebView.loadUrl(url);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putBoolean("fitPage", fitPage);
    }

    /**
     * Returns the root stored in onCreateView instead of getView(), which is still null while
     * onCreateView runs; showSpinner is called from there.
     */
    private View myGetView() {
        return view;
    }

    private void setWebViewClient(final View view) {
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links handled by other apps are sent out; the rest stay in the web view
                if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") ||
                    url.startsWith("https://mobile.twitter") || url.startsWith("https://twitter") ||
                    url.startsWith("http://twitter") || url.startsWith("https://www.mobile.twitter") ||
                    url.startsWith("http://www.twitter") || url.startsWith("https://maps.google") ||
                        url.startsWith("http://maps.google")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                }
                else {
                    // Shows the spinner before the in-place load. Returning true in both branches
                    // means the WebView never follows a link without this code.
                    showSpinner();
                    view.loadUrl(url);
                }
                return true;

            }
            @Override
            public void onPageFinished( WebView webView, String url ) {
                super.onPageFinished( webView, url );

                hideSpinner();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {

                // Hides the spinner so a failed load doesn't leave it spinning, then shows the
                // WebView's error description in a short toast.
                hideSpinner();
                Toast.makeText(getActivity(), "Error: " + description, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void showSpinner() {

        this.myGetView().findViewById(R.id.spinner).setVisibility(View.VISIBLE);
        // Back visibility is recomputed at every start and finish, so the button appears once
        // history exists, for example after the first followed link starts or finishes loading.
        this.myGetView().findViewById(R.id.back).setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.GONE);
        fetching = true;
    }

    private void hideSpinner() {

        this.myGetView().findViewById(R.id.spinner).setVisibility(View.GONE);
        this.myGetView().findViewById(R.id.back).setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.GONE);
        fetching = false;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // view is null until onCreateView runs, and hideSpinner dereferences it through myGetView.
        if (menuVisible && !fetching && view != null) {
            this.hideSpinner();
        }
    }


    private void setWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // JavaScript alerts are confirmed at once without any dialog, so page scripts
                // blocked on alert() continue immediately.
                result.confirm();
                return true;
            }
        });
    }

    /**
     * Must be called before the view is created, because onCreateView loads this value and nothing
     * reloads it afterward.
     */
    public void setUrl(String url) {

        this.url = url;
    }

    /**
     * Read only in onCreateView, so a change made after the view exists takes effect only when the
     * view is recreated.
     */
    public void setFitPage(boolean fitPage) {
        this.fitPage = fitPage;
    }

}
