/*
 * Robolectric tests of the Reporter user outline. Tapping its row opens a DetailList where the
 * name, email and phone are typed and opt-ins checked. The form row joins these parts with ", ".
 * The first test shows that submit refuses an opt-in with a short phone, then fixes the phone and
 * checks the nested XML. The other two delete the userEmail sub-type from report type 1's XML:
 * once to edit a new outline and once to view an uploaded report.
 */
package com.selriria.library.detail;

import static com.selriria.library.AppDriver.back;
import static com.selriria.library.AppDriver.menu;
import static com.selriria.library.AppDriver.pick;
import static com.selriria.library.AppDriver.pressBack;
import static com.selriria.library.AppDriver.startApp;
import static com.selriria.library.Form.reportXml;
import static com.selriria.library.Form.row;
import static com.selriria.library.Form.tap;
import static com.selriria.library.Form.type;
import static com.selriria.library.Form.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;
import com.selriria.library.activity.detail.DetailList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reporter's outline (a user outline): name, email, phone and the opt-ins, edited on a DetailList of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class UserOutlineTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void reporterIsEnteredOnItsOwnListAndAnOptInNeedsAPhone() {
		Activity form = Form.newReport(startApp());
		type(form, "Title", "Leaning streetlight");
		tap("Category");
		pick("Streetlight out");
		back();

		Activity reporter = tap("Reporter");
		assertEquals(DetailList.class, reporter.getClass());
		type(reporter, "Name", "Sam Lee");
		type(reporter, "Email", "sam.lee@example.com");
		type(reporter, "Phone", "555-0199");
		((CheckBox) ((ViewGroup) row(reporter, "Send me updates").findViewById(R.id.right)).getChildAt(0)).setChecked(true);
		// pressBack leaves the DetailList and back settles on the form.
		pressBack();
		back();
		assertEquals("Sam Lee, sam.lee@example.com, 555-0199", value(form, "Reporter"));
		// With Send me updates checked, submit refuses "555-0199" and shows this message.
		menu(R.id.submit);
		assertEquals("A valid phone number is required to receive updates or notices",
				shadowOf(AppDriver.dialog("Attention")).getMessage());

		reporter = tap("Reporter");
		// A ten-digit phone passes the same check.
		type(reporter, "Phone", "5035550199");
		pressBack();
		back();
		assertEquals("Sam Lee, sam.lee@example.com, 5035550199", value(form, "Reporter"));
		// Outline 111 has an empty value of its own and nests 1111 to 1115: YES for the checked
		// opt-in, NO for the unchecked one.
		assertTrue(reportXml().contains("<Detail detailType=\"111\"><![CDATA[]]>"
				+ "<Detail detailType=\"1111\"><![CDATA[Sam Lee]]></Detail>"
				+ "<Detail detailType=\"1112\"><![CDATA[sam.lee@example.com]]></Detail>"
				+ "<Detail detailType=\"1113\"><![CDATA[5035550199]]></Detail>"
				+ "<Detail detailType=\"1114\"><![CDATA[YES]]></Detail>"
				+ "<Detail detailType=\"1115\"><![CDATA[NO]]></Detail></Detail>"));
	}

	// an outline without an email sub-detail shows the name and phone it has
	@Test
	public void outlineWithoutAnEmailShowsItsNameAndPhone() throws Exception {
		Activity home = startApp();
		// Deleting the userEmail sub-type element leaves the email part in the type with no
		// sub-type.
		Form.editReportType(home, "1", "<subType><![CDATA[userEmail]]></subType>", "");
		Activity form = Form.newReport(home);
		Activity reporter = tap("Reporter");
		type(reporter, "Name", "Sam Lee");
		type(reporter, "Phone", "5035550199");
		pressBack();
		back();
		// The missing email keeps its place, so two separators stand with nothing between them.
		assertEquals("Sam Lee, , 5035550199", value(form, "Reporter"));
	}

	// a report viewed: the outline's parts without a sub-type show as the others do
	@Test
	public void viewedOutlineShowsAPartWithoutASubType() throws Exception {
		Activity home = startApp();
		Form.editReportType(home, "1", "<subType><![CDATA[userEmail]]></subType>", "");
		// An uploaded report whose outline holds only the email part, 1112.
		Server.upload(((AppOrderApplication) home.getApplication()).getStartupData().getUser(), "<Report reportType=\"1\">"
				+ "<Detail detailType=\"101\"><![CDATA[Broken bench]]></Detail><Detail detailType=\"111\">"
				+ "<Detail detailType=\"1112\"><![CDATA[sam.lee@example.com]]></Detail></Detail></Report>");
		Activity view = Form.openReport(home, "Broken bench");
		// The viewed report shows that part as a label and value row, like the other details.
		AppDriver.waitForText(view, "Email | sam.lee@example.com");
	}
}
