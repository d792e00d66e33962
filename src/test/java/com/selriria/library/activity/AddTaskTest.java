package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.TaskDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddTaskTest {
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
	public void closeFromViewReportClosesTheReportAndDropsItFromTheList() {
		Activity home = TaskDriver.login("admin", "admin");
		ActivityController<? extends Activity> view = TaskDriver.openReport(home, "Pothole on 3rd St");
		TaskDriver.clickMenu(view.get(), R.id.activity);
		view.pause();
		Activity add = TaskDriver.next().get();
		TaskDriver.select((Spinner) add.findViewById(R.id.names), "Close");
		assertEquals("Work complete.", ((TextView) add.findViewById(R.id.note)).getText().toString());
		TaskDriver.clickMenu(add, R.id.submit);
		AppDriver.dialog("Uploading");

		assertEquals(MenuButtons.class, AppDriver.next().getClass());
		Intent back = AppDriver.app().getNextStartedActivity();
		assertEquals(ReportList.class.getName(), back.getComponent().getClassName());
		assertTrue(TaskDriver.get("report/getXml?id=524").contains("<status>closed</status>"));
		String close = TaskDriver.element(TaskDriver.get("report/getXmlActivities?reportId=524"), "dateDetail", "6");
		assertTrue(close, close.contains("<name>Close</name>") && close.contains("<note>Work complete.</note>"));
		home.findViewById(R.id.fo_open_button).performClick();
		String list = AppDriver.texts(AppDriver.next().findViewById(android.R.id.list));
		assertTrue(list, list.contains("Streetlight out on Oak Ave") && !list.contains("Pothole on 3rd St"));
	}

	@Test
	public void activityRowOfANewReportReturnsTheTaskWhichRidesInTheReport() {
		Activity home = AppDriver.startApp();
		home.findViewById(R.id.fo_new_button).performClick();
		ActivityController<? extends Activity> edit = TaskDriver.next();
		EditText title = (EditText) ((ViewGroup) TaskDriver.row(edit.get(), "* | Title").findViewById(R.id.right)).getChildAt(0);
		title.setText("Fallen tree");
		TaskDriver.row(edit.get(), "* | Category").findViewById(R.id.right).performClick();
		edit.pause();
		ListView categories = (ListView) TaskDriver.next().get().findViewById(android.R.id.list);
		shadowOf(categories).performItemClick(3);
		edit.resume();

		TaskDriver.row(edit.get(), "Activity").findViewById(R.id.right).performClick();
		Intent addIntent = shadowOf(edit.get()).peekNextStartedActivityForResult().intent;
		edit.pause();
		ActivityController<? extends Activity> add = TaskDriver.next();
		TaskDriver.select((Spinner) add.get().findViewById(R.id.names), "Inspect");
		TaskDriver.pickDate(add, R.id.pickDate, 2030, 0, 15);
		add.get().onBackPressed();
		shadowOf(edit.get()).receiveResult(addIntent, shadowOf(add.get()).getResultCode(), shadowOf(add.get()).getResultIntent());
		edit.resume();
		add.pause().stop().destroy();
		assertEquals("Activity | Inspect | ", AppDriver.texts(TaskDriver.row(edit.get(), "Activity")));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TaskDriver.clickMenu(edit.get(), R.id.submit);
		AppDriver.click(AppDriver.dialog("Attention"), "Continue");
		edit.pause();
		TaskDriver.clickMenu(TaskDriver.next().get(), R.id.submit);
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return TaskDriver.get("report/getXmlList?reportTypeId=1&scope=2").contains("Fallen tree");
			}
		});
		String report = TaskDriver.get("report/getXmlList?reportTypeId=1&scope=2").split("Fallen tree")[1].split("</report>")[0];
		assertTrue(report, report.contains("<name>Inspect</name><date>2030-01-15 "));
	}

	@Test
	public void theActivityTypeDecidesTheFieldsAndWhoMayBeAssigned() {
		Activity home = AppDriver.startApp();
		home.findViewById(R.id.fo_new_button).performClick();
		Activity edit = AppDriver.next();
		TaskDriver.row(edit, "Activity").findViewById(R.id.right).performClick();
		Activity add = AppDriver.next();
		Spinner names = (Spinner) add.findViewById(R.id.names);
		Spinner users = (Spinner) add.findViewById(R.id.users);
		assertEquals(",Inspect,Call back,Note,Reassign,Refer,Close", TaskDriver.items(names));
		assertEquals(View.GONE, add.findViewById(R.id.fields).getVisibility());

		TaskDriver.select(names, "Inspect");
		assertEquals(View.VISIBLE, add.findViewById(R.id.schedule_stuff).getVisibility());
		assertFalse(((CheckBox) add.findViewById(R.id.completed)).isChecked());
		assertEquals("Assign To:", ((TextView) add.findViewById(R.id.usersLabel)).getText().toString());
		String guest = ((AppOrderApplication) add.getApplication()).getStartupData().getUser();
		assertEquals("Alex Morgan,Pat Rivera,Night Crew,guest" + guest, TaskDriver.items(users));
		assertEquals("guest" + guest, String.valueOf(users.getSelectedItem()));
		assertEquals(View.GONE, add.findViewById(R.id.email_).getVisibility());

		TaskDriver.select(names, "Refer");
		assertEquals(View.GONE, add.findViewById(R.id.schedule_stuff).getVisibility());
		assertTrue(((CheckBox) add.findViewById(R.id.completed)).isChecked());
		assertEquals(View.VISIBLE, add.findViewById(R.id.email_).getVisibility());
		assertEquals("Alex Morgan", TaskDriver.items(users));

		TaskDriver.select(names, "Note");
		assertEquals(View.GONE, add.findViewById(R.id.users_).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.email_).getVisibility());
	}

	@Test
	public void theTaskXmlIsBuiltFromTheForm() {
		Activity home = AppDriver.startApp();
		home.findViewById(R.id.fo_new_button).performClick();
		Activity edit = AppDriver.next();
		AppOrderApplication app = (AppOrderApplication) edit.getApplication();
		TaskDriver.row(edit, "Activity").findViewById(R.id.right).performClick();
		Activity add = AppDriver.next();
		TaskDriver.select((Spinner) add.findViewById(R.id.names), "Reassign");
		TaskDriver.select((Spinner) add.findViewById(R.id.users), "Pat Rivera");
		TaskDriver.select((Spinner) add.findViewById(R.id.hoursSpinner), "1");
		TaskDriver.select((Spinner) add.findViewById(R.id.minutesSpinner), "30");
		((EditText) add.findViewById(R.id.note)).setText("Over to Pat <water>");
		((CheckBox) add.findViewById(R.id.emailNotify)).setChecked(true);
		add.onBackPressed();
		String xml = app.getWorkingReportType().getTaskXml();
		assertTrue(xml, xml.startsWith("<Task><taskTypeId>4</taskTypeId><userId>" + app.getStartupData().getUser()
				+ "</userId><assignedToId>2</assignedToId><email></email><dueDate>"));
		assertTrue(xml, xml.contains("<completed>true</completed><completedDate>"));
		assertTrue(xml, xml.contains("<note>Over to Pat &lt;water&gt;</note><minutes>90</minutes><started>"));
		assertTrue(xml, xml.endsWith("<emailNotify>true</emailNotify><textNotify>false</textNotify></Task>"));

		TaskDriver.row(edit, "Activity").findViewById(R.id.right).performClick();
		add = AppDriver.next();
		add.onBackPressed();
		assertNull(app.getWorkingReportType().getTaskXml());
		assertEquals("", shadowOf(add).getResultIntent().getStringExtra(AddTask.NAME));
	}

	@Test
	public void submittingWithoutAnActivityTypeUploadsNothing() {
		Activity home = TaskDriver.login("admin", "admin");
		ActivityController<? extends Activity> view = TaskDriver.openReport(home, "Pothole on 3rd St");
		TaskDriver.clickMenu(view.get(), R.id.activity);
		Activity add = AppDriver.next();
		TaskDriver.clickMenu(add, R.id.submit);
		assertTrue(((AppOrderApplication) add.getApplication()).getUploads().getUploads().isEmpty());
		assertEquals(MenuButtons.class, AppDriver.next().getClass());
		assertFalse(TaskDriver.get("report/getXmlActivities?reportId=524").contains("<id>6</id>"));
	}
}
