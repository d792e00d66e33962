/*
 * Robolectric tests of the Web screen, reached by logging out and tapping the login form's forgot
 * link, which loads the backend's forgot_password page. They drive the WebView's shadow and the
 * clients it holds directly: link handling in the WebViewClient, script alerts and full-screen
 * video in the WebChromeClient, the jsinterface bridge that starts a report, and pausing and
 * resuming with the activity. Each test starts from forgotPasswordPage, so the page, the spinner
 * and the bridge are in their first state.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.WizardRoot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * The URL the forgot link must load, used both as the expected URL and as the page the clients
	 * are told about.
	 */
	private static final String FORGOT = "http://127.0.0.1:8765/pendingUser/forgot_password";
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/** The login screen after a logged-in user logs out (on a device without an anonymous user), its "forgot" link tapped. */
	private Web forgotPasswordPage() {
		Activity home = AppDriver.logIn("admin", "admin");
		AppDriver.menuRow(home, "Logout").performClick();
		AppDriver.click(AppDriver.dialog("Logout"), "Logout");
		// After logout the forgot view is found in the form of the next activity, the login
		// screen.
		AppDriver.form(AppDriver.next()).findViewById(R.id.forgot).performClick();
		return (Web) AppDriver.next();
	}

	@Test
	public void forgotPasswordOpensTheBackendPageWithJavaScript() {
		Web web = forgotPasswordPage();
		WebView webView = (WebView) web.findViewById(R.id.mWebView);
		assertEquals(FORGOT, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView).getJavascriptInterface("jsinterface") instanceof Web.JavaScriptInterface);
		assertEquals("back", web.getSupportActionBar().getTitle());
		// The spinner stays visible until the page reports it has finished.
		assertEquals(View.VISIBLE, web.findViewById(R.id.spinner).getVisibility());
	}

	@Test
	public void mailTelGeoTwitterAndMapsLinksGoToOtherAppsOthersStayInThePage() {
		Web web = forgotPasswordPage();
		WebView webView = (WebView) web.findViewById(R.id.mWebView);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The shadow loads nothing, so onPageFinished is called by hand; it must hide the spinner.
		client.onPageFinished(webView, FORGOT);
		assertEquals(View.GONE, web.findViewById(R.id.spinner).getVisibility());
		for (String url : new String[] { "mailto:pat.rivera@riverton.example", "tel:5035550102", "geo:45.524,-122.6752",
				"https://twitter.com/riverton", "http://maps.google.com/?q=130+Water+St" }) {
			// Returning true means the WebView does not load the URL itself; each of these URLs
			// must instead go out as an ACTION_VIEW intent carrying the same data.
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent intent = AppDriver.app().getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		// None of those links changed the page or brought the spinner back.
		assertEquals(FORGOT, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, web.findViewById(R.id.spinner).getVisibility());

		// A URL of the app's own site also returns true, but the app loads it into the WebView
		// itself, starts no intent and shows the spinner again.
		assertTrue(client.shouldOverrideUrlLoading(webView, FORGOT + "?username=pat"));
		assertNull(AppDriver.app().getNextStartedActivity());
		assertEquals(FORGOT + "?username=pat", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.findViewById(R.id.spinner).getVisibility());
	}

	@Test
	public void aScriptAlertOfThePageIsAnswered() {
		Web web = forgotPasswordPage();
		WebView webView = (WebView) web.findViewById(R.id.mWebView);
		final boolean[] answered = new boolean[1];
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				answered[0] = true;
			}
		});
		// The chrome client must return true and complete the JsResult, or the page would be left
		// waiting on its alert.
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, FORGOT, "No user pat", result));
		assertTrue(answered[0]);
	}

	@Test
	public void pageCallingTheBridgeStartsANewReportOfThatType() {
		Web web = forgotPasswordPage();
		WebView webView = (WebView) web.findViewById(R.id.mWebView);
		AppOrderApplication app = (AppOrderApplication) web.getApplication();
		((Web.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsinterface")).report("2");
		Activity report = AppDriver.next();
		assertEquals("Inspections", app.getReportType().getName());
		assertNull(app.getWorkingReportType().getReport());
		assertEquals(WizardRoot.class, report.getClass());
	}

	@Test
	public void aPageOfAnotherSiteFollowedFromTheAppsPageStartsNoReport() {
		Web web = forgotPasswordPage();
		WebView webView = (WebView) web.findViewById(R.id.mWebView);
		// Having followed a link to another site, the bridge must refuse to start a report.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.riverton.example/news");
		((Web.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsinterface")).report("2");
		assertNull(AppDriver.app().getNextStartedActivity());
	}

	/** A page's video played full screen, as the WebView hands it over; its completion listener is returned. */
	private static VideoView playVideo(Web web, WebChromeClient.CustomViewCallback callback) {
		// The video sits in a FrameLayout, as onShowCustomView receives it, and requestFocus makes
		// it the focused child.
		FrameLayout frame = new FrameLayout(web);
		VideoView video = new VideoView(web);
		frame.addView(video);
		video.requestFocus();
		shadowOf((WebView) web.findViewById(R.id.mWebView)).getWebChromeClient().onShowCustomView(frame, callback);
		// The custom view takes the page's place in the window.
		assertTrue(video.isAttachedToWindow());
		return video;
	}

	@Test
	public void aVideoThatEndsOrFailsGivesThePageBack() {
		Web web = forgotPasswordPage();
		final int[] hidden = new int[1];
		WebChromeClient.CustomViewCallback callback = new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				hidden[0]++;
			}
		};
		WebView webView = (WebView) web.findViewById(R.id.mWebView);
		VideoView video = playVideo(web, callback);
		// While the video plays, the WebView is detached.
		assertFalse(webView.isAttachedToWindow());
		// Completion and error each restore the same WebView instance and call onCustomViewHidden
		// once, hence the count of 2 after both.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(webView.isAttachedToWindow());
		assertSame(webView, web.findViewById(R.id.mWebView));

		video = playVideo(web, callback);
		shadowOf(video).getOnErrorListener().onError(null, 1, 0);
		assertTrue(webView.isAttachedToWindow());
		assertEquals(2, hidden[0]);
	}

	@Test
	public void leavingAndComingBackResumesThePage() {
		Web web = forgotPasswordPage();
		WebView webView = (WebView) web.findViewById(R.id.mWebView);
		// Pausing and stopping the activity must pause the WebView, and restarting, starting and
		// resuming it must resume the WebView.
		AppDriver.controller(web).pause().stop();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		AppDriver.controller(web).restart().start().resume();
		assertTrue(shadowOf(webView).wasOnResumeCalled());
	}
}
