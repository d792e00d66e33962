package com.selriria.library.detail;

import static com.selriria.library.FormDriver.back;
import static com.selriria.library.FormDriver.home;
import static com.selriria.library.FormDriver.next;
import static com.selriria.library.FormDriver.pick;
import static com.selriria.library.FormDriver.reportXml;
import static com.selriria.library.FormDriver.tap;
import static com.selriria.library.FormDriver.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.activity.detail.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Picking one of a detail's choices on the Select screen: a select one with the defaults its item sets in other
 * fields, and a select user.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectOneTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private Activity newIncident() {
		home().findViewById(R.id.fo_new_button).performClick();
		return next();
	}

	@Test
	public void selectOneAppliesTheDefaultsOfTheChosenItem() {
		Activity form = newIncident();
		Activity select = tap("Category");
		assertEquals(Select.class, select.getClass());
		pick("Water leak");
		assertTrue(select.isFinishing());
		back();

		assertEquals("Water leak", value(form, "Category"));
		assertEquals("High", value(form, "Priority"));
		assertEquals("Water is leaking; check the nearest valve.", value(form, "Description"));
		String xml = reportXml();
		assertTrue(xml, xml.contains("<Detail detailType=\"102\" selection=\"1021\"></Detail>"));
		assertTrue(xml, xml.contains("<Detail detailType=\"106\" selection=\"1063\"></Detail>"));
		assertTrue(xml, xml.contains("<Detail detailType=\"108\"><![CDATA[Water is leaking; check the nearest valve.]]></Detail>"));
	}

	@Test
	public void selectUserStoresTheUsersId() {
		Activity form = newIncident();
		tap("Assign to");
		pick("Pat Rivera");
		back();

		assertEquals("Pat Rivera", value(form, "Assign to"));
		assertTrue(reportXml().contains("<Detail detailType=\"112\"><![CDATA[2]]></Detail>"));
	}
}
