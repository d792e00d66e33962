/*
 * Robolectric tests of the Select screen. Picking an item finishes the screen by itself. The tests
 * then check the row text, the defaults that item sets in other rows, and the report XML. The last
 * test edits report type 1 so Assign to is required, and checks the submitted XML.
 */
package com.selriria.library.detail;

import static com.selriria.library.AppDriver.back;
import static com.selriria.library.AppDriver.pick;
import static com.selriria.library.AppDriver.startApp;
import static com.selriria.library.Form.reportXml;
import static com.selriria.library.Form.tap;
import static com.selriria.library.Form.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selriria.library.AppDriver;
import com.selriria.library.Form;
import com.selriria.library.activity.detail.Select;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Picking one of a detail's choices on the Select screen: a select one with the defaults its item sets in other
 * fields, and a select user.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectOneTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void selectOneAppliesTheDefaultsOfTheChosenItem() {
		Activity form = Form.newReport(startApp());
		Activity select = tap("Category");
		assertEquals(Select.class, select.getClass());
		pick("Water leak");
		// The pick alone finishes Select; back() then settles on the form.
		assertTrue(select.isFinishing());
		back();

		assertEquals("Water leak", value(form, "Category"));
		// Priority and Description are filled from Water leak's defaults, not typed.
		assertEquals("High", value(form, "Priority"));
		assertEquals("Water is leaking; check the nearest valve.", value(form, "Description"));
		String xml = reportXml();
		// A select one stores the item's id as a selection attribute: 1021 for Water leak and 1063
		// for High.
		assertTrue(xml, xml.contains("<Detail detailType=\"102\" selection=\"1021\"></Detail>"));
		assertTrue(xml, xml.contains("<Detail detailType=\"106\" selection=\"1063\"></Detail>"));
		assertTrue(xml, xml.contains("<Detail detailType=\"108\"><![CDATA[Water is leaking; check the nearest valve.]]></Detail>"));
	}

	@Test
	public void selectUserStoresTheUsersId() {
		Activity form = Form.newReport(startApp());
		tap("Assign to");
		pick("Pat Rivera");
		back();

		assertEquals("Pat Rivera", value(form, "Assign to"));
		// A select user stores the user's id, 2 for Pat Rivera, not the name shown.
		assertTrue(reportXml().contains("<Detail detailType=\"112\"><![CDATA[2]]></Detail>"));
	}

	// a required select user is answered by the user picked
	@Test
	public void requiredSelectUserTakesTheUserPicked() throws Exception {
		Activity home = startApp();
		// The single change is required false to true in the selectUser detail's XML.
		Form.editReportType(home, "1", "<![CDATA[selectUser]]></type><sticky>false</sticky><phone>true</phone><required>false</required>",
				"<![CDATA[selectUser]]></type><sticky>false</sticky><phone>true</phone><required>true</required>");
		Activity form = Form.newReport(home);
		// fillIncident fills the form's other rows before the submit.
		Form.fillIncident(form);
		tap("Assign to");
		pick("Pat Rivera");
		back();
		// The submitted XML pairs detailType and value elements rather than using Detail
		// attributes.
		assertTrue(Form.submit().contains("<detailType>112</detailType><value><![CDATA[2]]></value>"));
	}
}
