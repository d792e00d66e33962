/*
 * Robolectric tests of UploadList, the queued uploads screen reached from the tools menu. setUp
 * stops the backend, queues a report with two photos and a punch, and waits until the report
 * records an error, so both stay in the queue. Each test opens the list, checks its rows, and
 * confirms the kill or kill-all menu item in its dialog. Results are checked against the
 * application's upload queue, the .upload.xml files and the absence of completion broadcasts.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.domain.Punch;
import com.selriria.library.domain.Upload;
import com.selriria.library.domain.UploadPunch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UploadListTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;
	private AppOrderApplication app;
	private Upload report;
	private Upload punch;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
		app = (AppOrderApplication) home.getApplication();
		// with the backend down both wait in the queue
		backend.stop();
		Form.addPhotos(home, "100.jpg", "101.jpg");
		report = Form.queueReport(home, "Leaning pole");
		// The punch holds the XML of a Punch for the logged-in user and is sent to
		// userPunch/xmlCreate.
		punch = new UploadPunch(home, app, "userPunch/xmlCreate", new Punch(app.getStartupData().getUser(), "2", null, null, null).toXml());
		app.upload((FragmentActivity) home, punch);
		// The report's first failed attempt adds an error; waiting for it ensures the first row
		// shows the ConnectException text the tests match.
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return !report.getErrors().isEmpty();
			}
		});
	}

	private Activity openUploadList() {
		AppDriver.menu(R.id.tools);
		ListView items = (ListView) AppDriver.next().findViewById(android.R.id.list);
		// Row 1 of the tools list carries the count, 2 for the report and the punch.
		assertEquals("Uploads - 2", items.getAdapter().getItem(1));
		AppDriver.pick(items, "Uploads - 2");
		return AppDriver.next();
	}

	private static String row(Activity list, int i) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Builds the row view straight from the adapter, so a row can be read whether or not it is
		// laid out.
		return AppDriver.texts(lv.getAdapter().getView(i, null, lv));
	}

	private static void kill(Activity list, int item, String message) {
		// Clicks the options menu item, checks the confirmation's message, then confirms with Ok.
		shadowOf(list).clickMenuItem(item);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(confirm).getMessage().toString());
		AppDriver.click(confirm, "Ok");
	}

	@Test
	public void theListShowsTheQueueAndKillRemovesTheFirst() {
		final Activity list = openUploadList();
		assertEquals(UploadList.class, list.getClass());
		assertEquals("Uploading - 2", AppDriver.title(list));
		// The first row is the report being sent: 0 of its 2 photos, then a number and the
		// exception; (?s) lets .* run across line breaks in the rest of the message.
		assertTrue(row(list, 0), row(list, 0).matches("(?s)Uploading \\| 0 of 2 photos uploaded \\| \\d+ - java.net.ConnectException.*"));
		assertEquals("Waiting | 0 photos | ", row(list, 1));

		kill(list, R.id.kill, "This will kill the first item in this list. Photos will be transferred to the gallery on next startup. May take 10 seconds.");
		// The kill completes off the UI thread, so the title is polled until the count drops to 1.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.title(list).equals("Uploading - 1");
			}
		}));
		assertEquals(punch, app.getUploads().getUploads().get(0));
		// The killed report's upload file is gone while the punch's file stays.
		assertFalse(home.getFileStreamPath(report.getUploadFileName()).exists());
		assertTrue(home.getFileStreamPath(punch.getUploadFileName()).exists());
		// A killed upload must not be announced with UPLOAD_COMPLETE.
		assertNull(AppDriver.broadcast("com.selriria.intent.UPLOAD_COMPLETE"));
	}

	@Test
	public void killAllRemovesEveryUploadAndNoneIsAnnouncedAsSent() {
		final Activity list = openUploadList();
		kill(list, R.id.killAll, "This will kill all items in this list. Photos will be transferred to the gallery on next startup. May take 10 seconds.");
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.title(list).equals("Uploading - 0");
			}
		}));
		// After kill-all no .upload.xml file is left among the app's files.
		assertEquals("[]", AppDriver.files(app, ".upload.xml").toString());
		assertNull(AppDriver.broadcast(home.getPackageName() + "INTENT_PUNCH_COMPLETE"));
	}
}
