package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.TaskDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskHistoryTest {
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
	public void historyMenuListsTheReportsActivities() {
		Activity home = TaskDriver.login("pat", "pat123");
		Activity view = TaskDriver.openReport(home, "Leaking hydrant").get();
		TaskDriver.clickMenu(view, R.id.history);
		Activity history = AppDriver.next();
		assertEquals("Inspect | [Alex Morgan] | Due: | 2026 | Completed: | Bring the hydrant wrench. | "
				+ "Note | [Alex Morgan] | Due: | 2026 | Completed: | 2026 | A crew will be on site tomorrow morning. | "
				+ "Activity History | ",
				AppDriver.texts(history.getWindow().getDecorView()).replaceAll("2026-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "2026"));
	}
}
