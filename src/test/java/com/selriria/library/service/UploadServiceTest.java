package com.selriria.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.Startup;
import com.selriria.library.detail.AudioRecorder;
import com.selriria.library.detail.Photos;
import com.selriria.library.domain.Punch;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Upload;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.utility.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
	private static final String UPLOAD_COMPLETE = "com.selriria.intent.UPLOAD_COMPLETE";
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void reportWithTwoPhotosAndAudioArrivesAndTheAlertShowsTheServersMessage() throws Exception {
		Activity home = AppDriver.startApp();
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		home.findViewById(R.id.fo_new_button).performClick();
		Activity form = AppDriver.next();
		View root = form.getWindow().getDecorView();
		edit(row(root, "Title")).setText("Broken hydrant");
		row(root, "Category").findViewById(R.id.right).performClick();
		ListView choices = (ListView) AppDriver.next().findViewById(android.R.id.list);
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		// what the photo and audio screens leave in the form
		addPhotos(form, "100.jpg", "101.jpg");
		AudioRecorder audio = (AudioRecorder) app.getWorkingReportType().getDetails().findDetailTypeByType("audio");
		Utilities.writeStringToFile(form.getFileStreamPath("102.3gp"), "3gp audio");
		audio.setAudioFile("102.3gp");
		audio.setSeconds(7);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(form).clickMenuItem(R.id.submit);
		AppDriver.click(AppDriver.dialog("Attention"), "Continue");
		Activity review = AppDriver.next();
		shadowOf(review).clickMenuItem(R.id.submit);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog uploading = uploadDialog(review).getDialog();
		assertTrue(uploading.isShowing());
		assertEquals("Uploading Incident. You may wait or press continue to upload in the background.",
				shadowOf((AlertDialog) uploading).getMessage().toString());

		AlertDialog complete = AppDriver.dialog("Upload Complete");
		assertEquals("Broken hydrant", shadowOf(complete).getMessage().toString());
		assertFalse(uploading.isShowing());
		String reportId = completed().getStringExtra("reportId");
		String xml = get("report/getXml?id=" + reportId);
		assertTrue(xml, xml.contains("<detailType>101</detailType><value><![CDATA[Broken hydrant]]>"));
		Matcher clip = Pattern.compile("<detailType>110</detailType>.*?<audioClip>(\\d+)</audioClip>").matcher(xml);
		assertTrue(xml, clip.find());
		assertEquals("3gp audio", get("r/audio/" + clip.group(1) + ".caf"));
		Matcher photo = Pattern.compile("<photo><id>(\\d+)</id><detailTypeId>109</detailTypeId><note>(.*?)</note>").matcher(xml);
		for (String fn : new String[] { "100.jpg", "101.jpg" }) {
			assertTrue(xml, photo.find());
			assertEquals("at " + fn, photo.group(2));
			assertEquals("jpeg " + fn, get("r/documents/" + photo.group(1) + ".jpg"));
		}
		assertTrue(app.getUploads().getUploads().isEmpty());
		assertEquals("[]", files(app, ".upload.xml", ".report.xml", ".jpg", ".3gp").toString());

		AppDriver.click(complete, "OK");
		assertTrue(review.isFinishing());
		assertEquals(1, shadowOf(review).getResultCode());
	}

	@Test
	public void failedUploadStaysQueuedAndIsSentAfterARestart() throws Exception {
		Activity home = AppDriver.startApp();
		final AppOrderApplication app = (AppOrderApplication) home.getApplication();
		backend.stop();
		final Upload report = queueReport(home, "Fallen tree");
		// user 2 is in the seed, which the stand-in started again after the restart knows
		Upload punch = new UploadPunch(home, app, "userPunch/xmlCreate", new Punch("2", "3", null, null, null).toXml());
		app.upload((FragmentActivity) home, punch);
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return !report.getErrors().isEmpty();
			}
		}));
		assertEquals(2, app.getUploads().getUploads().size());
		assertEquals(2, files(app, ".upload.xml").size());

		// the process ends: its service and the queue in memory are gone, the files stay
		app.stopService(new Intent(app, UploadService.class));
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.service(UploadService.class) == null;
			}
		});
		app.getUploads().getUploads().clear();
		backend = Backend.start(AppDriver.PORT);
		AppDriver.launch(new Intent(app, Startup.class));
		AppDriver.click(AppDriver.dialog("Alert"), "OK");
		AppDriver.next();
		String xml = get("report/getXml?id=" + completed().getStringExtra("reportId"));
		assertTrue(xml, xml.contains("Fallen tree"));
		final String punched = home.getPackageName() + "INTENT_PUNCH_COMPLETE";
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return broadcast(punched) != null;
			}
		}));
		assertEquals("<success qty=\"1\"/>", broadcast(punched).getStringExtra("response"));
		assertTrue(app.getUploads().getUploads().isEmpty());
		assertEquals("[]", files(app, ".upload.xml", ".report.xml", ".punch.xml").toString());
	}

	@Test
	public void theHeadOfTheQueueIsRetriedAndTheOthersWaitInOrder() throws Exception {
		Activity home = AppDriver.startApp();
		final AppOrderApplication app = (AppOrderApplication) home.getApplication();
		backend.stop();
		final Upload first = queueReport(home, "First");
		final Upload second = queueReport(home, "Second");
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return !first.getErrors().isEmpty();
			}
		}));
		assertTrue(second.getErrors().isEmpty());
		assertEquals(first, app.getUploads().getUploads().get(0));

		backend = Backend.start(AppDriver.PORT);
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return app.getUploads().getUploads().isEmpty();
			}
		}));
		assertTrue(second.getErrors().isEmpty());
		assertTrue(Long.parseLong(first.getReportId()) < Long.parseLong(second.getReportId()));
		assertTrue(get("report/getXml?id=" + first.getReportId()).contains("First"));
	}

	@Test
	public void aReplyWithoutStatus1IsAnErrorAndTheReportStaysQueued() throws Exception {
		Activity home = AppDriver.startApp();
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// an edit of a report that the server no longer has
		Report gone = new Report();
		gone.setId("999");
		app.getWorkingReportType().setReport(gone);
		final Upload upload = queueReport(home, "Edited");
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return !upload.getErrors().isEmpty();
			}
		}));
		assertEquals("{Report 999 not found=1}", upload.getErrors().toString());
		assertFalse(upload.getXmlUploaded());
		assertEquals(upload, app.getUploads().getUploads().get(0));
		assertTrue(home.getFileStreamPath(upload.getFileName()).exists());
		assertTrue(home.getFileStreamPath(upload.getUploadFileName()).exists());
		assertNull(broadcast(UPLOAD_COMPLETE));
	}

	/** Queues the working report with this title as DetailActivityCore.submit does. */
	public static Upload queueReport(Activity home, String title) throws InterruptedException {
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		app.getWorkingReportType().getDetails().findDetailTypeById(101L).setValue(title);
		app.getWorkingReportType().setClose(false);
		Upload upload = new UploadReport(home, app);
		app.upload((FragmentActivity) home, upload);
		// queue files are named by the millisecond: a user's next upload is never that close
		Thread.sleep(2);
		return upload;
	}

	/** Photos as DetailPhotos leaves them in the working report. */
	public static void addPhotos(Activity activity, String... names) {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		Photos photos = (Photos) app.getWorkingReportType().getDetails().findDetailTypeByType("photo");
		for (String fn : names) {
			Utilities.writeStringToFile(activity.getFileStreamPath(fn), "jpeg " + fn);
			photos.getImages().add(fn);
			photos.getImageNotes().add("at " + fn);
		}
	}

	static DialogFragment uploadDialog(Activity activity) {
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("upload_dialog");
	}

	public static Intent broadcast(String action) {
		Intent ret = null;
		for (Intent intent : AppDriver.app().getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				ret = intent;
			}
		}
		return ret;
	}

	/** Waits for the broadcast of a finished report upload. */
	public static Intent completed() {
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return broadcast(UPLOAD_COMPLETE) != null;
			}
		});
		return broadcast(UPLOAD_COMPLETE);
	}

	public static List<String> files(AppOrderApplication app, String... extensions) {
		List<String> ret = new ArrayList<String>();
		for (String name : app.fileList()) {
			for (String ext : extensions) {
				if (name.endsWith(ext)) {
					ret.add(name);
				}
			}
		}
		return ret;
	}

	public static String get(String path) throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + AppDriver.PORT + "/" + path).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** The form row (detail_edit_row) whose name is this. */
	static ViewGroup row(View v, String name) {
		TextView label = label(v, name);
		View p = label;
		while (p != null && p.getParent() instanceof ViewGroup) {
			p = (View) p.getParent();
			if (p.findViewById(R.id.right) != null) {
				return (ViewGroup) p;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static TextView label(View v, String name) {
		if (v.getId() == R.id.name && name.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = label(((ViewGroup) v).getChildAt(i), name);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static EditText edit(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = edit(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}
}
