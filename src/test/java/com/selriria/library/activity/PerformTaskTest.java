/*
 * Follows one scheduled activity of an existing report from the report screen to the backend. The
 * admin opens the report, taps its Inspect activity row, marks it completed with a date, hours, a
 * user and a note, and then submits. The test then reads the report's activities back from the
 * backend and reopens the report to check that the Activities section is gone.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Form;
import com.selriria.library.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerformTaskTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void anActivityRowOpensTheActivityWhichIsCompletedAndSubmitted() {
		Activity home = AppDriver.logIn("admin", "admin");
		Activity view = Form.openReport(home, "Pothole on 3rd St");
		AppDriver.child(view.findViewById(R.id.listDetail), "Inspect").performClick();
		Activity perform = AppDriver.next();
		String texts = AppDriver.texts(perform.getWindow().getDecorView());
		// The due time must be 15:00:00 on any date, since the date part is only matched by its
		// shape.
		assertTrue(texts, texts.matches("Inspect \\| Due: \\| \\d{4}-\\d\\d-\\d\\d 15:00:00 \\| Completed \\| .*"));
		assertEquals(View.GONE, perform.findViewById(R.id.pickDateCompleted).getVisibility());
		// The completed-date picker stays hidden until the Completed box is ticked.
		perform.findViewById(R.id.completed).performClick();
		assertEquals(View.VISIBLE, perform.findViewById(R.id.pickDateCompleted).getVisibility());
		// DatePicker months count from zero, so 2030, 5, 1 is stored below as 2030-06-01.
		AppDriver.pickDate(R.id.pickDateCompleted, null, 2030, 5, 1);
		AppDriver.select((Spinner) perform.findViewById(R.id.hoursSpinner), "2");
		AppDriver.select((Spinner) perform.findViewById(R.id.users), "Pat Rivera");
		((EditText) perform.findViewById(R.id.note)).setText("Filled with cold patch.");
		AppDriver.menu(R.id.submit);
		AppDriver.dialog("Uploading");

		assertEquals(MenuButtons.class, AppDriver.next().getClass());
		// Fetches the activities of report 524 and keeps the dateDetail element identified by 4,
		// the one just performed.
		String task = Server.element(Server.get("report/getXmlActivities?reportId=524"), "dateDetail", "4");
		assertTrue(task, task.contains("<completed>true</completed><dateCompleted>2030-06-01 ")
				&& task.contains("<note>Filled with cold patch.</note>"));
		view = Form.openReport(home, "Pothole on 3rd St");
		// After completion, the reopened report no longer shows an Activities heading.
		assertFalse(AppDriver.texts(view.getWindow().getDecorView()).contains("Activities"));
	}
}
