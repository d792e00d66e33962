/*
 * Tests Downloader.sync, which compares the device's sync data with the server's and puts the
 * changes in app.getDownloads(). Report types are queued as DownloadReportType and record lists as
 * DownloadRecords. Each test changes the server or the device's saved SyncData, calls sync, and
 * checks the returned text ('sync completed' or 'in sync'), the queued downloads in order and the
 * files written. A second sync shows whether the device then counts as in sync. failNext makes the
 * next server call to the given path fail, to show that a failed download is fetched again at the
 * next sync.
 */
package com.selriria.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.domain.Download;
import com.selriria.library.domain.DownloadReportType;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.SyncReportType;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private AppOrderApplication app;

	@Before
	public void setUp() throws Exception {
		Activity home = AppDriver.startApp();
		app = (AppOrderApplication) home.getApplication();
	}

	/**
	 * Names a download by its class and report type id, such as 'DownloadRecords 3'.
	 */
	private static String describe(Download d) {
		return d.getClass().getSimpleName() + " " + d.getReportType().getId();
	}

	/** The device's sync list loses the type, as if the server had just added it. */
	private void forgetSyncReportType(long id) {
		// Reads the SyncData file saved for the current user, removes the entry for the given
		// report type and saves the file back, so the next sync treats that type as new.
		SyncData sd = new SyncDataParser().fromDisk(app, new SyncData(app.getStartupData().getUser()).fileName());
		List<SyncReportType> list = sd.getSyncReportTypes().getSyncReportTypes();
		list.remove(Utilities.findSyncReportType(list, id));
		Parser.saveXml(app, sd);
	}

	@Test
	public void onlyTheChangedReportTypesAndRecordsAreDownloadedAgain() {
		// The modification times of these unchanged types' files show later that they were not
		// rewritten.
		long incidents = app.getFileStreamPath("1.rt").lastModified();
		long sites = app.getFileStreamPath("3.rt").lastModified();
		// another device adds a site record, and report type 2 changes
		String fn = Uploader.saveXml(app, "<Report reportType=\"3\" reportVersion=\"1\" ><Detail detailType=\"301\"><![CDATA[East Well]]></Detail></Report>",
				".report.xml", null);
		// Uploads a record of report type 3 as if from another device, so the server's records for
		// type 3 change.
		Uploader.multiPartUpload(app, fn, app.getString(com.selriria.R.string.app_order_url) + "phone/report?userid=1&app=-1&dt=2&carrier=");
		// Raises report type 2's version on the server, so its definition must be fetched again.
		backend.get().bumpReportType(2);

		assertEquals("sync completed", new Downloader(app).sync(app));
		// There are exactly two downloads: type 2's definition first, then type 3's records. Types
		// 1 and 3 are not fetched again, as their unchanged file times show below.
		assertEquals(2, app.getDownloads().size());
		assertEquals("DownloadReportType 2", describe(app.getDownloads().get(0)));
		assertEquals("DownloadRecords 3", describe(app.getDownloads().get(1)));
		assertTrue(Utilities.readFileOrNull(app.getFileStreamPath("3.records").getPath()).contains("East Well"));
		assertTrue(Utilities.readFileOrNull(app.getFileStreamPath("2.rt").getPath()).contains("<reportVersion>2</reportVersion>"));
		assertEquals(incidents, app.getFileStreamPath("1.rt").lastModified());
		assertEquals(sites, app.getFileStreamPath("3.rt").lastModified());

		// A second sync finds nothing to fetch and leaves the download list empty.
		assertEquals("in sync", new Downloader(app).sync(app));
		assertTrue(app.getDownloads().isEmpty());
	}

	@Test
	public void aChangedUserRefreshesTheStartupDataAndEveryReportType() throws Exception {
		// the user's profile is changed on another device: a new user version, and new users in every report type
		Server.get(String.format("user/wsUpdate?id=%s&pwd=%s&name=Sam+Lee", app.getStartupData().getUser(),
				app.getStartupData().getPassword()));

		// The changed name makes sync reload the startup data, save it to disk, broadcast
		// INTENT_NEW_STARTUP_DATA and queue a DownloadReportType for every type, four in this
		// seed.
		assertEquals("sync completed", new Downloader(app).sync(app));
		assertEquals("Sam Lee", app.getStartupData().getUserRealName());
		assertEquals("Sam Lee", new StartupDataParser().getStartupDataFromDisk(app, app.getStartupData().fileName()).getUserRealName());
		// The most recent broadcast is the last one in the recorded list.
		assertEquals(app.getPackageName() + "INTENT_NEW_STARTUP_DATA", AppDriver.app().getBroadcastIntents()
				.get(AppDriver.app().getBroadcastIntents().size() - 1).getAction());
		assertEquals(4, app.getDownloads().size());
		for (Download d : app.getDownloads()) {
			assertTrue(describe(d), d instanceof DownloadReportType);
		}
	}

	@Test
	public void aReportTypeNewOnTheServerIsDownloadedWithItsRecordsAndThenInSync() {
		// With type 3 gone from the device's sync list, sync fetches both its definition and its
		// records.
		forgetSyncReportType(3);

		assertEquals("sync completed", new Downloader(app).sync(app));
		assertEquals("DownloadReportType 3", describe(app.getDownloads().get(0)));
		assertEquals("DownloadRecords 3", describe(app.getDownloads().get(1)));
		assertEquals("in sync", new Downloader(app).sync(app));
	}

	@Test
	public void aNewReportTypeWhoseDownloadFailsIsDownloadedAtTheNextSync() {
		forgetSyncReportType(1);
		// The next request for a report type fails, but the first sync still returns 'sync
		// completed'. The second sync then queues type 1 again.
		backend.get().failNext("reportType/xmlShow");
		assertEquals("sync completed", new Downloader(app).sync(app));

		assertEquals("sync completed", new Downloader(app).sync(app));
		assertEquals("DownloadReportType 1", describe(app.getDownloads().get(0)));
		assertEquals("in sync", new Downloader(app).sync(app));
	}

	@Test
	public void aChangedUserWhoseStartupDataFailedIsRefreshedAtTheNextSync() throws Exception {
		Server.get(String.format("user/wsUpdate?id=%s&pwd=%s&name=Sam+Lee", app.getStartupData().getUser(),
				app.getStartupData().getPassword()));
		// The startup data request fails once, and the user change is picked up at the next sync.
		backend.get().failNext("application/xmlUserStartup");
		assertEquals("sync completed", new Downloader(app).sync(app));

		assertEquals("sync completed", new Downloader(app).sync(app));
		assertEquals("Sam Lee", app.getStartupData().getUserRealName());
	}
}
