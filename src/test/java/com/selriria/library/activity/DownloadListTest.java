/*
 * Checks that when the backend has something new, the download service posts a Syncing
 * notification whose content intent opens the list of queued downloads. A shadow of
 * NotificationManager keeps every posted notification in a static list, so the test can read the
 * first one even after the service cancels it. The list is cleared before each test because it is
 * shared across the whole run.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.service.DownloadService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registering the shadow here applies it to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DownloadListTest.RecordingNotificationManager.class })
public class DownloadListTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/** Keeps every notification posted, also after it is cancelled. */
	@Implements(NotificationManager.class)
	public static class RecordingNotificationManager extends ShadowNotificationManager {
		/**
		 * Static, so it outlives test instances; setUp clears it before each test.
		 */
		public static final List<Notification> POSTED = new ArrayList<Notification>();

		@Override
		@Implementation
		protected void notify(String tag, int id, Notification notification) {
			// Recorded before the parent call, so a later cancel leaves the entry in this list.
			POSTED.add(notification);
			super.notify(tag, id, notification);
		}
	}

	@Before
	public void setUp() throws Exception {
		RecordingNotificationManager.POSTED.clear();
	}

	@Test
	public void theSyncingNotificationOpensTheListOfQueuedDownloads() {
		Activity home = AppDriver.startApp();
		final AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// Nothing is posted merely by starting the app.
		assertEquals(0, RecordingNotificationManager.POSTED.size());
		// Changes report type 2 on the backend and restarts the service, which then queues a
		// download for it.
		backend.get().bumpReportType(2);
		AppDriver.restartService(DownloadService.class);
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				// Both a posted notification and a queued download are needed before the first
				// notification is read.
				return RecordingNotificationManager.POSTED.size() > 0 && app.getDownloads().size() > 0;
			}
		}));
		Notification syncing = RecordingNotificationManager.POSTED.get(0);
		assertEquals("Syncing", shadowOf(syncing).getContentText().toString());

		// Launching the saved intent of contentIntent does what tapping the notification would.
		Activity list = AppDriver.launch(shadowOf(syncing.contentIntent).getSavedIntent());
		assertEquals(DownloadList.class, list.getClass());
		// The title counts queued downloads, "Downloading - 1" for the single one, and the row
		// shows report type 2.
		assertEquals("Downloading - 1", String.valueOf(((SherlockFragmentActivity) list).getSupportActionBar().getTitle()));
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		assertEquals("Downloading | 2 | ", AppDriver.texts(lv.getAdapter().getView(0, null, lv)));
	}
}
