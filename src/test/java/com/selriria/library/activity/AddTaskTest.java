/*
 * Walks the add-activity screen (AddTask) from two entry points: the menu of an open report and
 * the Activity row of a new report's form. The tests check which fields and assignees each
 * activity type shows, the task XML the form produces, what the server stores after a submit, and
 * that submitting with no type uploads nothing. Several tests read the backend directly through
 * Server to confirm what reached it, and one shifts the default time zone to show how a picked due
 * date turns into the UTC date the server keeps.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AddTaskTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void closeFromViewReportClosesTheReportAndDropsItFromTheList() {
		// The admin login gives access to the seeded open reports, one of which is opened next.
		Activity home = AppDriver.logIn("admin", "admin");
		Form.openReport(home, "Pothole on 3rd St");
		AppDriver.menu(R.id.activity);
		Activity add = AppDriver.next();
		// Choosing Close fills the note with a default text, which is asserted before submitting.
		AppDriver.select((Spinner) add.findViewById(R.id.names), "Close");
		assertEquals("Work complete.", ((TextView) add.findViewById(R.id.note)).getText().toString());
		AppDriver.menu(R.id.submit);
		// The upload runs behind an "Uploading" dialog; the test waits for it before expecting the
		// next screens.
		AppDriver.dialog("Uploading");

		// A submit from a viewed report lands on MenuButtons, and the intent started after that
		// one goes to ReportList.
		assertEquals(MenuButtons.class, AppDriver.next().getClass());
		Intent back = AppDriver.app().getNextStartedActivity();
		assertEquals(ReportList.class.getName(), back.getComponent().getClassName());
		// The report opened above is id 524 on the backend; both its status and its activity list
		// are read back from the server.
		assertTrue(Server.get("report/getXml?id=524").contains("<status>closed</status>"));
		// The new Close activity is expected as dateDetail 6, holding both the type name and the
		// default note.
		String close = Server.element(Server.get("report/getXmlActivities?reportId=524"), "dateDetail", "6");
		assertTrue(close, close.contains("<name>Close</name>") && close.contains("<note>Work complete.</note>"));
		// Reopening the open list from home shows the closed report gone while the other open
		// report stays.
		home.findViewById(R.id.fo_open_button).performClick();
		String list = AppDriver.texts(AppDriver.next().findViewById(android.R.id.list));
		assertTrue(list, list.contains("Streetlight out on Oak Ave") && !list.contains("Pothole on 3rd St"));
	}

	@Test
	public void activityRowOfANewReportReturnsTheTaskWhichRidesInTheReport() {
		View rows = Form.newReport(AppDriver.startApp()).findViewById(R.id.listDetail);
		// The title's EditText is the first child of the right-hand cell of the row labelled "* |
		// Title".
		EditText title = (EditText) ((ViewGroup) AppDriver.child(rows, "* | Title").findViewById(R.id.right)).getChildAt(0);
		title.setText("Fallen tree");
		// The category is chosen on its own screen: tapping the row opens it, pick selects an
		// entry, and back returns to the form.
		AppDriver.child(rows, "* | Category").findViewById(R.id.right).performClick();
		AppDriver.next();
		AppDriver.pick("Pothole");
		AppDriver.back();

		AppDriver.child(rows, "Activity").findViewById(R.id.right).performClick();
		Activity add = AppDriver.next();
		AppDriver.select((Spinner) add.findViewById(R.id.names), "Inspect");
		// a device in Los Angeles on an evening, when UTC has the next day: the due date text starts on 2 Jan in UTC
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		// Month 0 is January, since Calendar months count from zero, so this picks 15 Jan 2030.
		AppDriver.pickDate(R.id.pickDate, "2030-01-02 05:52:00", 2030, 0, 15);
		AppDriver.pressBack();
		AppDriver.back();
		// After returning, the Activity row shows the chosen type in its middle cell and an empty
		// last cell.
		assertEquals("Activity | Inspect | ", AppDriver.texts(AppDriver.child(rows, "Activity")));

		AppDriver.menu(R.id.submit);
		// The first submit of a new report raises an Attention dialog; Continue leads to a further
		// screen whose own submit sends the report.
		AppDriver.click(AppDriver.dialog("Attention"), "Continue");
		AppDriver.next();
		AppDriver.menu(R.id.submit);
		// The upload runs in the background, so the test polls the server's report list with
		// scope=2 until the new title appears.
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return Server.get("report/getXmlList?reportTypeId=1&scope=2").contains("Fallen tree");
			}
		});
		// Splitting on the title and then on the closing report tag keeps only this report's text,
		// so the check cannot match a task of another report.
		String report = Server.get("report/getXmlList?reportTypeId=1&scope=2").split("Fallen tree")[1].split("</report>")[0];
		// 15 Jan at 21:52 in Los Angeles, the day the task is listed on there
		assertTrue(report, report.contains("<name>Inspect</name><date>2030-01-16 05:52:00"));
		// Puts back the zone saved before the date was picked, so later tests run in the device's
		// usual zone.
		TimeZone.setDefault(zone);
	}

	@Test
	public void aDueDateLeftUnpickedOnceIsPickedTheNextTime() {
		Activity edit = Form.newReport(AppDriver.startApp());
		AppDriver.child(edit.findViewById(R.id.listDetail), "Activity").findViewById(R.id.right).performClick();
		Activity add = AppDriver.next();
		AppDriver.select((Spinner) add.findViewById(R.id.names), "Inspect");
		// The picker is opened and left with back, picking no date, before the second attempt.
		add.findViewById(R.id.pickDate).performClick();
		AppDriver.next();
		AppDriver.pressBack();
		AppDriver.back();
		// A null expected text makes no claim about the button before the pick; the assertion
		// shows that a picker dismissed once still sets the date the next time.
		AppDriver.pickDate(R.id.pickDate, null, 2030, 0, 15);
		assertTrue(AppDriver.text(add, R.id.pickDate), AppDriver.text(add, R.id.pickDate).startsWith("2030-01-15"));
	}

	@Test
	public void theActivityTypeDecidesTheFieldsAndWhoMayBeAssigned() {
		Activity home = AppDriver.startApp();
		Activity edit = Form.newReport(home);
		AppDriver.child(edit.findViewById(R.id.listDetail), "Activity").findViewById(R.id.right).performClick();
		Activity add = AppDriver.next();
		Spinner names = (Spinner) add.findViewById(R.id.names);
		Spinner users = (Spinner) add.findViewById(R.id.users);
		// The leading comma is an empty first entry, which leaves the type unchosen and the detail
		// fields hidden.
		assertEquals(",Inspect,Call back,Note,Reassign,Refer,Close", AppDriver.items(names));
		assertEquals(View.GONE, add.findViewById(R.id.fields).getVisibility());

		AppDriver.select(names, "Inspect");
		assertEquals(View.VISIBLE, add.findViewById(R.id.schedule_stuff).getVisibility());
		assertFalse(((CheckBox) add.findViewById(R.id.completed)).isChecked());
		assertEquals("Assign To:", ((TextView) add.findViewById(R.id.usersLabel)).getText().toString());
		// The last assignee is "guest" followed by the current user's id, and it is the one
		// preselected for Inspect.
		String guest = ((AppOrderApplication) add.getApplication()).getStartupData().getUser();
		assertEquals("Alex Morgan,Pat Rivera,Night Crew,guest" + guest, AppDriver.items(users));
		assertEquals("guest" + guest, String.valueOf(users.getSelectedItem()));
		assertEquals(View.GONE, add.findViewById(R.id.email_).getVisibility());

		// Refer hides the schedule fields, ticks completed on its own, shows the e-mail option and
		// narrows the assignees to a single entry.
		AppDriver.select(names, "Refer");
		assertEquals(View.GONE, add.findViewById(R.id.schedule_stuff).getVisibility());
		assertTrue(((CheckBox) add.findViewById(R.id.completed)).isChecked());
		assertEquals(View.VISIBLE, add.findViewById(R.id.email_).getVisibility());
		assertEquals("Alex Morgan", AppDriver.items(users));

		// Note hides both the assignee and e-mail sections.
		AppDriver.select(names, "Note");
		assertEquals(View.GONE, add.findViewById(R.id.users_).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.email_).getVisibility());
	}

	@Test
	public void theTaskXmlIsBuiltFromTheForm() {
		Activity home = AppDriver.startApp();
		Activity edit = Form.newReport(home);
		AppOrderApplication app = (AppOrderApplication) edit.getApplication();
		AppDriver.child(edit.findViewById(R.id.listDetail), "Activity").findViewById(R.id.right).performClick();
		Activity add = AppDriver.next();
		// Reassign sits at index 4 of the type spinner, and the XML below carries taskTypeId 4.
		AppDriver.select((Spinner) add.findViewById(R.id.names), "Reassign");
		AppDriver.select((Spinner) add.findViewById(R.id.users), "Pat Rivera");
		AppDriver.select((Spinner) add.findViewById(R.id.hoursSpinner), "1");
		AppDriver.select((Spinner) add.findViewById(R.id.minutesSpinner), "30");
		((EditText) add.findViewById(R.id.note)).setText("Over to Pat <water>");
		((CheckBox) add.findViewById(R.id.emailNotify)).setChecked(true);
		// Backing out is what hands the form back; the task XML then sits on the application's
		// working report type.
		add.onBackPressed();
		String xml = app.getWorkingReportType().getTaskXml();
		assertTrue(xml, xml.startsWith("<Task><taskTypeId>4</taskTypeId><userId>" + app.getStartupData().getUser()
				+ "</userId><assignedToId>2</assignedToId><email></email><dueDate>"));
		assertTrue(xml, xml.contains("<completed>true</completed><completedDate>"));
		// The note is XML-escaped, so "<water>" becomes "&lt;water&gt;", and the time is summed
		// into minutes: 1 hour and 30 minutes give 1*60+30 = 90.
		assertTrue(xml, xml.contains("<note>Over to Pat &lt;water&gt;</note><minutes>90</minutes><started>"));
		// The e-mail box ticked above comes out as emailNotify true, while the text option stays
		// false.
		assertTrue(xml, xml.endsWith("<emailNotify>true</emailNotify><textNotify>false</textNotify></Task>"));

		// Opening the screen again and backing out without a type clears the stored XML and
		// returns an empty NAME extra.
		AppDriver.child(edit.findViewById(R.id.listDetail), "Activity").findViewById(R.id.right).performClick();
		add = AppDriver.next();
		add.onBackPressed();
		assertNull(app.getWorkingReportType().getTaskXml());
		assertEquals("", shadowOf(add).getResultIntent().getStringExtra(AddTask.NAME));
	}

	@Test
	public void submittingWithoutAnActivityTypeUploadsNothing() {
		// Same path as the first test, but submit is pressed with no type chosen.
		Activity home = AppDriver.logIn("admin", "admin");
		Form.openReport(home, "Pothole on 3rd St");
		AppDriver.menu(R.id.activity);
		Activity add = AppDriver.next();
		AppDriver.menu(R.id.submit);
		assertTrue(((AppOrderApplication) add.getApplication()).getUploads().getUploads().isEmpty());
		assertEquals(MenuButtons.class, AppDriver.next().getClass());
		// No activity with id 6 appears, whereas the Close in the first test was added as entry 6.
		assertFalse(Server.get("report/getXmlActivities?reportId=524").contains("<id>6</id>"));
	}
}
