package com.selriria.library.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.YouTubeVideo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class YouTubeUploadTest {
	private static final String ACCOUNT = "pat.rivera@gmail.com";
	private static final String REDIRECTED = "selriria.googleapis.redirected";
	private Backend backend;

	/**
	 * The YouTube client's root URL (https://www.googleapis.com/) is set only in code: the test host sends the JVM's
	 * requests for that host to the backend stand-in, and any other https request to the JDK's own handler.
	 */
	static void redirectGoogleApisToTheBackend() throws IOException {
		if (java.lang.System.getProperty(REDIRECTED) == null) {
			final URL https = new URL("https://localhost/"); // made before the factory: it keeps the JDK's handler
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return !"https".equals(protocol) ? null : new URLStreamHandler() {
						protected URLConnection openConnection(URL u) throws IOException {
							return "www.googleapis.com".equals(u.getHost())
									? new URL("http", "127.0.0.1", AppDriver.PORT, u.getFile()).openConnection()
									: new URL(https, u.toExternalForm()).openConnection();
						}
					};
				}
			});
			java.lang.System.setProperty(REDIRECTED, "true");
		}
	}

	@Before
	public void setUp() throws Exception {
		redirectGoogleApisToTheBackend();
		backend = AppDriver.startBackend();
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(new Account(ACCOUNT, "com.google"));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Like AppDriver.next(), but keeps the controller: the screens here must be paused as Android does on leaving. */
	private static ActivityController<? extends Activity> next() throws Exception {
		final Intent[] started = new Intent[1];
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				started[0] = AppDriver.app().getNextStartedActivity();
				return started[0] != null;
			}
		}));
		Class<? extends Activity> c = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, started[0]).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static void leave(ActivityController<? extends Activity> controller) {
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
	}

	/** The form row of the detail with this name. */
	private static View row(View v, String name) {
		if (v instanceof TextView && v.getId() == R.id.name && name.equals(((TextView) v).getText().toString())) {
			View row = v;
			while (row.findViewById(R.id.right) == null) {
				row = (View) row.getParent();
			}
			return row;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = row(((ViewGroup) v).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static EditText editText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static File video(Context context, String name) throws IOException {
		byte[] bytes = new byte[30000];
		new Random(name.hashCode()).nextBytes(bytes);
		File file = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/** The account picker's answer: the chosen account, or RESULT_CANCELED with none. */
	private static void pickAccount(Activity upload, String account) {
		Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
		AppDriver.app().getNextStartedActivity();
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.getComponent().getClassName());
		Intent chosen = account == null ? null
				: new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
		shadowOf(upload).receiveResult(picker, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
	}

	private static String get(String path) throws IOException {
		InputStream in = new URL("http://127.0.0.1:8765/" + path).openStream();
		try {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	@Test
	public void videoOfANewReportGoesToYouTubeThenTheReportWithItsId() throws Exception {
		Activity home = AppDriver.startApp();
		home.findViewById(R.id.fo_new_button).performClick();
		Activity form = AppDriver.next();
		editText(row(form.getWindow().getDecorView(), "Title")).setText("Leaning signpost");
		row(form.getWindow().getDecorView(), "Category").findViewById(R.id.right).performClick();
		ActivityController<? extends Activity> select = next();
		ListView categories = (ListView) select.get().findViewById(android.R.id.list);
		shadowOf(categories).performItemClick(3);
		select.pause().stop().destroy();

		row(form.getWindow().getDecorView(), "Video").findViewById(R.id.right).performClick();
		ActivityController<? extends Activity> detail = next();
		Activity videoScreen = detail.get();
		((EditText) videoScreen.findViewById(R.id.title)).setText("Signpost on 5th");
		((EditText) videoScreen.findViewById(R.id.description)).setText("It leans into the road.");
		videoScreen.findViewById(R.id.phone_gallery).performClick();
		Intent gallery = shadowOf(videoScreen).getNextStartedActivityForResult().intent;
		AppDriver.app().getNextStartedActivity();
		File clip = video(videoScreen, "clip.mp4");
		shadowOf(videoScreen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		leave(detail);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(form).clickMenuItem(R.id.submit);
		AppDriver.click(AppDriver.dialog("Attention"), "Continue"); // no reporter given: on to the review
		ActivityController<? extends Activity> review = next();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(review.get()).clickMenuItem(R.id.submit);

		ActivityController<? extends Activity> upload = next();
		final YouTubeUpload youTube = (YouTubeUpload) upload.get();
		assertEquals("YouTube Upload", youTube.getSupportActionBar().getTitle());
		pickAccount(youTube, ACCOUNT);
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return youTube.isFinishing();
			}
		}));
		assertEquals(Activity.RESULT_OK, shadowOf(youTube).getResultCode());
		assertEquals("Upload Complete", ((TextView) youTube.findViewById(R.id.title)).getText().toString());
		assertEquals(1000, ((ProgressBar) youTube.findViewById(R.id.progressbar)).getProgress());
		YouTubeVideo video = (YouTubeVideo) ((AppOrderApplication) youTube.getApplication()).getWorkingReportType().getDetails()
				.findDetailTypeByType("youTubeVideo");
		String id = video.getYouTubeId();
		assertArrayEquals(Files.readAllBytes(clip.toPath()), backend.youTubeVideo(id));
		upload.pause().stop().destroy();

		Intent started = shadowOf(review.get()).getNextStartedActivityForResult().intent;
		shadowOf(review.get()).receiveResult(started, Activity.RESULT_OK, null);
		AppDriver.dialog("Upload Complete");
		String stored = get("report/getXmlSearch?reportTypeId=1&search=Leaning&qty=1");
		Matcher m = Pattern.compile("<report id=\"(\\d+)\">").matcher(stored);
		assertTrue(stored, m.find());
		assertTrue(get("report/getXml?id=" + m.group(1)).contains(
				"<detail><detailType>114</detailType><value><![CDATA[" + id + "###Signpost on 5th###It leans into the road.]]></value></detail>"));
	}

	/** YouTubeUpload as the report's submit starts it, for a working report whose video detail holds this file. */
	private YouTubeUpload uploadScreen(String title, File file) {
		Activity home = AppDriver.startApp();
		home.findViewById(R.id.fo_new_button).performClick();
		Activity form = AppDriver.next();
		AppOrderApplication app = (AppOrderApplication) form.getApplication();
		YouTubeVideo video = (YouTubeVideo) app.getWorkingReportType().getDetails().findDetailTypeByType("youTubeVideo");
		video.setUri(Uri.fromFile(file));
		video.setTitle(title);
		video.setDesc("none");
		return (YouTubeUpload) AppDriver.launch(new Intent(form, YouTubeUpload.class));
	}

	@Test
	public void noAccountChosenAsksAgainOrGivesUp() throws Exception {
		final YouTubeUpload youTube = uploadScreen("Signpost", video(RuntimeEnvironment.getApplication(), "clip.mp4"));
		pickAccount(youTube, null);
		AlertDialog dialog = AppDriver.dialog("No Account Selected");
		assertEquals("Account selection required to upload video to YouTube.", shadowOf(dialog).getMessage().toString());
		AppDriver.click(dialog, "Choose Account");
		pickAccount(youTube, null);
		AppDriver.click(AppDriver.dialog("No Account Selected"), "Cancel");
		assertTrue(youTube.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(youTube).getResultCode());
	}

	@Test
	public void titleYouTubeRefusesShowsItsMessageAndRetryChoosesAgain() throws Exception {
		StringBuilder title = new StringBuilder();
		while (title.length() <= 100) {
			title.append("Signpost ");
		}
		YouTubeUpload youTube = uploadScreen(title.toString(), video(RuntimeEnvironment.getApplication(), "clip.mp4"));
		pickAccount(youTube, ACCOUNT);
		AlertDialog dialog = AppDriver.dialog("Upload Failed");
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("400 Bad Request"));
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" : The request metadata specifies an invalid or empty video title."));
		assertEquals("Starting Upload", ((TextView) youTube.findViewById(R.id.title)).getText().toString());
		assertEquals(0, ((ProgressBar) youTube.findViewById(R.id.progressbar)).getProgress());
		AppDriver.click(dialog, "Retry");
		assertEquals("android.accounts.ChooseTypeAndAccountActivity",
				shadowOf(youTube).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void videoThatCannotBeReadShowsTheErrorAndCancelGivesUp() throws Exception {
		File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.mp4");
		YouTubeUpload youTube = uploadScreen("Signpost", gone);
		pickAccount(youTube, ACCOUNT);
		AlertDialog dialog = AppDriver.dialog("Upload Failed");
		assertTrue(shadowOf(dialog).getMessage().toString().contains("deleted.mp4"));
		AppDriver.click(dialog, "Cancel");
		assertTrue(youTube.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(youTube).getResultCode());
	}
}
