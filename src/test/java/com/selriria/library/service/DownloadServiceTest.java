package com.selriria.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void aReportTypeChangedOnTheServerIsDownloadedByTheSync() {
		Activity home = AppDriver.startApp();
		final AppOrderApplication app = (AppOrderApplication) home.getApplication();
		assertEquals("1", app.getReportType("1", app).getReportVersion());
		backend.get().bumpReportType(1);
		AppDriver.restartService(DownloadService.class);
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return Utilities.readFileOrNull(app.getFileStreamPath("sync." + app.getStartupData().getUser() + ".xml").getPath())
						.contains("<reportTypeVersion>2.");
			}
		}));
		assertTrue(Utilities.readFileOrNull(app.getFileStreamPath("1.rt").getPath()).contains("<reportVersion>2</reportVersion>"));
		assertEquals("2", app.getReportType("1", app).getReportVersion());
	}
}
