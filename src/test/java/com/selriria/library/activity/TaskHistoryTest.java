/*
 * Robolectric tests of the history menu on an open report. With the backend up, the next screen's
 * text lists each activity with its type, assignee, due and completed stamps and note, then the
 * heading. With the backend stopped after the report opens, an alert shows and no activity starts.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Form;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskHistoryTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void historyMenuListsTheReportsActivities() {
		Activity home = AppDriver.logIn("pat", "pat123");
		Form.openReport(home, "Leaking hydrant");
		AppDriver.menu(R.id.history);
		Activity history = AppDriver.next();
		// replaceAll turns each full stamp of the form 2026-MM-DD hh:mm:ss into 2026, so the
		// expected text does not depend on the exact time; the first row has nothing after
		// Completed:.
		assertEquals("Inspect | [Alex Morgan] | Due: | 2026 | Completed: | Bring the hydrant wrench. | "
				+ "Note | [Alex Morgan] | Due: | 2026 | Completed: | 2026 | A crew will be on site tomorrow morning. | "
				+ "Activity History | ",
				AppDriver.texts(history.getWindow().getDecorView()).replaceAll("2026-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "2026"));
	}

	@Test
	public void historyWithoutTheServerSaysNoInternetConnectivity() {
		Activity home = AppDriver.logIn("pat", "pat123");
		Form.openReport(home, "Leaking hydrant");
		backend.stop();
		AppDriver.menu(R.id.history);
		AppDriver.alert("No internet connectivity.");
		assertNull(AppDriver.app().getNextStartedActivity());
	}
}
