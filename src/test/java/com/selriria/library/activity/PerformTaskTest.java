package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.TaskDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PerformTaskTest {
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
	public void anActivityRowOpensTheActivityWhichIsCompletedAndSubmitted() {
		Activity home = TaskDriver.login("admin", "admin");
		ActivityController<? extends Activity> view = TaskDriver.openReport(home, "Pothole on 3rd St");
		TaskDriver.row(view.get(), "Inspect").performClick();
		view.pause();
		ActivityController<? extends Activity> perform = TaskDriver.next();
		String texts = AppDriver.texts(perform.get().getWindow().getDecorView());
		assertTrue(texts, texts.matches("Inspect \\| Due: \\| \\d{4}-\\d\\d-\\d\\d 15:00:00 \\| Completed \\| .*"));
		assertEquals(View.GONE, perform.get().findViewById(R.id.pickDateCompleted).getVisibility());
		perform.get().findViewById(R.id.completed).performClick();
		assertEquals(View.VISIBLE, perform.get().findViewById(R.id.pickDateCompleted).getVisibility());
		TaskDriver.pickDate(perform, R.id.pickDateCompleted, 2030, 5, 1);
		TaskDriver.select((Spinner) perform.get().findViewById(R.id.hoursSpinner), "2");
		TaskDriver.select((Spinner) perform.get().findViewById(R.id.users), "Pat Rivera");
		((EditText) perform.get().findViewById(R.id.note)).setText("Filled with cold patch.");
		TaskDriver.clickMenu(perform.get(), R.id.submit);
		AppDriver.dialog("Uploading");

		assertEquals(MenuButtons.class, AppDriver.next().getClass());
		String task = TaskDriver.element(TaskDriver.get("report/getXmlActivities?reportId=524"), "dateDetail", "4");
		assertTrue(task, task.contains("<completed>true</completed><dateCompleted>2030-06-01 ")
				&& task.contains("<note>Filled with cold patch.</note>"));
		view = TaskDriver.openReport(home, "Pothole on 3rd St");
		assertFalse(AppDriver.texts(view.get().getWindow().getDecorView()).contains("Activities"));
	}
}
