/*
 * Drives the About screen against the per-test backend, checking the page it loads and the WebView
 * settings it applies. It also checks that the spinner hides once the page finishes, that a
 * recreated activity loads the same page again, and that a script alert from the page is answered.
 * Each test starts the app through AppDriver first and then launches About directly with an
 * explicit intent.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.selriria.R;
import com.selriria.library.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * JUnit builds a new test object for each method, so each test gets its own rule instance and
	 * its own backend.
	 */
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void aboutShowsTheVendorPageFittedToTheScreen() {
		AppDriver.startApp();
		// DetailActivityCore.showAbout() would start it, but nothing calls it
		About about = (About) AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), About.class));
		// The view is looked up on the activity just launched, which is the one whose WebView
		// received the load.
		WebView webView = (WebView) about.findViewById(R.id.mWebView);
		assertEquals("About", about.getSupportActionBar().getTitle());
		assertEquals("http://vendor-site.example/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getLoadWithOverviewMode());
		assertTrue(webView.getSettings().getUseWideViewPort());
		assertEquals(View.VISIBLE, about.findViewById(R.id.spinner).getVisibility());
		// Robolectric's WebView loads nothing, so the test fires the registered client's
		// onPageFinished by hand; the spinner is expected to be visible before this call and gone
		// only after it.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://vendor-site.example/");
		assertEquals(View.GONE, about.findViewById(R.id.spinner).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.back).getVisibility());
	}

	@Test
	public void theVendorPageOutlivesARotation() {
		AppDriver.startApp();
		About about = (About) AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), About.class));
		// recreate destroys the activity and builds a new instance, so the WebView is fetched
		// again from AppDriver.top() rather than from the old activity, whose view would still
		// show the first load.
		AppDriver.controller(about).recreate();
		WebView webView = (WebView) AppDriver.top().findViewById(R.id.mWebView);
		assertEquals("http://vendor-site.example/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getUseWideViewPort());
	}

	@Test
	public void aScriptAlertOfThePageIsAnswered() {
		AppDriver.startApp();
		About about = (About) AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), About.class));
		WebView webView = (WebView) about.findViewById(R.id.mWebView);
		// A one-element array lets the anonymous receiver set a flag the test can read, since a
		// captured local must stay effectively final.
		final boolean[] answered = new boolean[1];
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				answered[0] = true;
			}
		});
		// onJsAlert returning true means the client takes the alert on itself; the flag then shows
		// it also completed the JsResult, so the page is not left waiting on the alert.
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://vendor-site.example/", "Welcome", result));
		assertTrue(answered[0]);
	}
}
