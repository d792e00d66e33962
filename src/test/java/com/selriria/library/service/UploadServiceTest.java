/*
 * Runs report and punch uploads through the app's upload queue and UploadService against the
 * backend. The tests then check what the server stored, the dialogs and broadcasts, the queue in
 * memory and its files on disk. Reports are built through the Form screens or with
 * Form.queueReport. Stopping the backend makes uploads fail, so the tests can check that failed
 * items stay queued with their files, keep later items waiting behind them, and are sent once the
 * backend returns or the app starts again.
 */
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
import android.support.v4.app.FragmentActivity;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;
import com.selriria.library.activity.Startup;
import com.selriria.library.detail.AudioRecorder;
import com.selriria.library.domain.Punch;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Upload;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.utility.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
	/**
	 * Broadcast action that must not have been sent when an upload did not succeed.
	 */
	private static final String UPLOAD_COMPLETE = "com.selriria.intent.UPLOAD_COMPLETE";
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void reportWithTwoPhotosAndAudioArrivesAndTheAlertShowsTheServersMessage() throws Exception {
		Activity home = AppDriver.startApp();
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		Activity form = Form.newReport(home);
		Form.type(form, "Title", "Broken hydrant");
		Form.tap("Category");
		AppDriver.pick("Water leak");
		// Goes back from the category picker to the form.
		AppDriver.back();
		// what the photo and audio screens leave in the form
		Form.addPhotos(form, "100.jpg", "101.jpg");
		AudioRecorder audio = (AudioRecorder) Form.working(form, "audio");
		Utilities.writeStringToFile(form.getFileStreamPath("102.3gp"), "3gp audio");
		audio.setAudioFile("102.3gp");
		audio.setSeconds(7);
		AppDriver.menu(R.id.submit);
		// The first submit asks for confirmation in an 'Attention' dialog. Continue opens the
		// review screen, where a second submit starts the upload.
		AppDriver.click(AppDriver.dialog("Attention"), "Continue");
		Activity review = AppDriver.next();
		AppDriver.menu(R.id.submit);
		Dialog uploading = Form.uploadDialog(review).getDialog();
		assertTrue(uploading.isShowing());
		assertEquals("Uploading Incident. You may wait or press continue to upload in the background.",
				shadowOf((AlertDialog) uploading).getMessage().toString());

		// The 'Upload Complete' dialog shows the report title as its message, and by then the
		// uploading dialog is closed.
		AlertDialog complete = AppDriver.dialog("Upload Complete");
		assertEquals("Broken hydrant", shadowOf(complete).getMessage().toString());
		assertFalse(uploading.isShowing());
		String xml = Server.storedReport();
		assertTrue(xml, xml.contains("<detailType>101</detailType><value><![CDATA[Broken hydrant]]>"));
		// The lazy .*? ties detail type 110 to the first audioClip after it, not to the last one
		// in the XML.
		Matcher clip = Pattern.compile("<detailType>110</detailType>.*?<audioClip>(\\d+)</audioClip>").matcher(xml);
		assertTrue(xml, clip.find());
		assertEquals("3gp audio", Server.get("r/audio/" + clip.group(1) + ".caf"));
		// The same Matcher is used throughout the loop, and each find() continues after the
		// previous match. The photos must therefore appear in the XML in the order they were
		// added, each with the note 'at ' plus its file name.
		Matcher photo = Pattern.compile("<photo><id>(\\d+)</id><detailTypeId>109</detailTypeId><note>(.*?)</note>").matcher(xml);
		for (String fn : new String[] { "100.jpg", "101.jpg" }) {
			assertTrue(xml, photo.find());
			assertEquals("at " + fn, photo.group(2));
			// The server returns 'jpeg ' plus the file name for each photo, the content the form
			// held for it.
			assertEquals("jpeg " + fn, Server.get("r/documents/" + photo.group(1) + ".jpg"));
		}
		assertTrue(app.getUploads().getUploads().isEmpty());
		// After success the queue is empty and none of its working files remain, whether upload,
		// report, photo or audio.
		assertEquals("[]", AppDriver.files(app, ".upload.xml", ".report.xml", ".jpg", ".3gp").toString());

		AppDriver.click(complete, "OK");
		assertTrue(review.isFinishing());
		// Pressing OK finishes the review screen with result code 1.
		assertEquals(1, shadowOf(review).getResultCode());
	}

	@Test
	public void failedUploadStaysQueuedAndIsSentAfterARestart() throws Exception {
		Activity home = AppDriver.startApp();
		final AppOrderApplication app = (AppOrderApplication) home.getApplication();
		backend.stop();
		// The report is queued with the backend down, so its first attempt fails and records
		// errors.
		final Upload report = Form.queueReport(home, "Fallen tree");
		// user 2 is in the seed, which the stand-in started again after the restart knows
		Upload punch = new UploadPunch(home, app, "userPunch/xmlCreate", new Punch("2", "3", null, null, null).toXml());
		app.upload((FragmentActivity) home, punch);
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return !report.getErrors().isEmpty();
			}
		}));
		assertEquals(2, app.getUploads().getUploads().size());
		assertEquals(2, AppDriver.files(app, ".upload.xml").size());

		// the process ends: its service and the queue in memory are gone, the files stay
		AppDriver.endService(UploadService.class);
		// Clearing the in-memory queue imitates a new process, so only the files on disk can bring
		// the uploads back.
		app.getUploads().getUploads().clear();
		backend.restart();
		// Launches Startup, dismisses its 'Alert' dialog and moves to the next screen, after which
		// the queued report from disk is on the server.
		AppDriver.launch(new Intent(app, Startup.class));
		AppDriver.click(AppDriver.dialog("Alert"), "OK");
		AppDriver.next();
		String xml = Server.storedReport();
		assertTrue(xml, xml.contains("Fallen tree"));
		// The punch's completion broadcast uses the package name followed by
		// INTENT_PUNCH_COMPLETE, and its 'response' extra carries the server's reply.
		final String punched = home.getPackageName() + "INTENT_PUNCH_COMPLETE";
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.broadcast(punched) != null;
			}
		}));
		assertEquals("<success qty=\"1\"/>", AppDriver.broadcast(punched).getStringExtra("response"));
		assertTrue(app.getUploads().getUploads().isEmpty());
		assertEquals("[]", AppDriver.files(app, ".upload.xml", ".report.xml", ".punch.xml").toString());
	}

	@Test
	public void theHeadOfTheQueueIsRetriedAndTheOthersWaitInOrder() throws Exception {
		Activity home = AppDriver.startApp();
		final AppOrderApplication app = (AppOrderApplication) home.getApplication();
		backend.stop();
		final Upload first = Form.queueReport(home, "First");
		final Upload second = Form.queueReport(home, "Second");
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return !first.getErrors().isEmpty();
			}
		}));
		// While the head of the queue keeps failing, the second upload has no errors.
		assertTrue(second.getErrors().isEmpty());
		assertEquals(first, app.getUploads().getUploads().get(0));

		backend.restart();
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return app.getUploads().getUploads().isEmpty();
			}
		}));
		assertTrue(second.getErrors().isEmpty());
		// The first report got the smaller id, so after the retry the queue still sent the reports
		// in the order they were queued.
		assertTrue(Long.parseLong(first.getReportId()) < Long.parseLong(second.getReportId()));
		assertTrue(Server.get("report/getXml?id=" + first.getReportId()).contains("First"));
	}

	@Test
	public void aReplyWithoutStatus1IsAnErrorAndTheReportStaysQueued() throws Exception {
		Activity home = AppDriver.startApp();
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// an edit of a report that the server no longer has
		Report gone = new Report();
		gone.setId("999");
		app.getWorkingReportType().setReport(gone);
		final Upload upload = Form.queueReport(home, "Edited");
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return !upload.getErrors().isEmpty();
			}
		}));
		// The server's error text is recorded with a count of 1, and the upload is not marked as
		// uploaded.
		assertEquals("{Report 999 not found=1}", upload.getErrors().toString());
		assertFalse(upload.getXmlUploaded());
		assertEquals(upload, app.getUploads().getUploads().get(0));
		// The report file and the upload file both stay on disk so the upload can be tried again.
		assertTrue(home.getFileStreamPath(upload.getFileName()).exists());
		assertTrue(home.getFileStreamPath(upload.getUploadFileName()).exists());
		assertNull(AppDriver.broadcast(UPLOAD_COMPLETE));
	}
}
