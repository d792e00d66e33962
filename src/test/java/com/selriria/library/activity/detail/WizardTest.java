/*
 * Walks the Inspections wizard screen by screen, pressing Next through menu(R.id.next) and picking
 * up each new screen with next(). The helpers build on each other: inspections picks the report
 * type, startWizard opens the first step past WizardRoot, and toMeasurements fills the steps up to
 * Measurements. The tests check prompts shown as Attention dialogs, the review rows, the stored
 * report's details by id, the repeating Readings group and its XML, and which details are skipped.
 */
package com.selriria.library.activity.detail;

import static com.selriria.library.AppDriver.back;
import static com.selriria.library.AppDriver.menu;
import static com.selriria.library.AppDriver.next;
import static com.selriria.library.AppDriver.options;
import static com.selriria.library.AppDriver.pressBack;
import static com.selriria.library.AppDriver.startApp;
import static com.selriria.library.AppDriver.top;
import static com.selriria.library.Form.reportXml;
import static com.selriria.library.Form.tap;
import static com.selriria.library.Form.type;
import static com.selriria.library.Server.detail;
import static com.selriria.library.Server.parse;
import static com.selriria.library.Server.storedReport;
import static com.selriria.library.Server.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * The wizard of the seed's report type "Inspections": one screen per detail, Next, the required and suggested
 * prompts, the login code choosing the menu's item, a repeating group, the review and submit.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	// the home screen with "Inspections" chosen as the report type
	private Activity inspections() {
		Activity home = startApp();
		Form.reportType(home, "Inspections");
		return home;
	}

	private Activity startWizard(Activity home) {
		// The new button starts WizardRoot, which has in turn started the first step, so two
		// next() calls are needed.
		home.findViewById(R.id.fo_new_button).performClick();
		assertEquals(WizardRoot.class, next().getClass());
		return next();
	}

	// Title, then the access code "alpha" and the Routine item's two details, up to the Measurements screen
	private Activity toMeasurements(Activity home) {
		Activity step = startWizard(home);
		// The access code alpha picks the Routine item, whose two details, Hydrants checked and
		// Permit number, follow.
		type(step, "Title", "Hydrant check");
		menu(R.id.next);
		type(next(), "Access code", "alpha");
		menu(R.id.next);
		type(next(), "Hydrants checked", "6");
		menu(R.id.next);
		type(next(), "Permit number", "P-2291");
		menu(R.id.next);
		return next();
	}

	@Test
	public void wizardStepsThroughTheDetailsToReviewAndSubmits() throws Exception {
		Activity home = inspections();
		Activity step = startWizard(home);
		assertEquals(DetailView.class, step.getClass());
		assertEquals("Title", AppDriver.title(step));
		// Next on an empty Title raises the required prompt and stays on the step. After OK, the
		// same step is typed into.
		menu(R.id.next);
		AlertDialog required = AppDriver.dialog("Attention");
		assertEquals("Title is required.", shadowOf(required).getMessage());
		AppDriver.click(required, "OK");
		type(step, "Title", "Hydrant check");
		menu(R.id.next);

		type(next(), "Access code", "alpha");
		menu(R.id.next);
		step = next();
		assertEquals("Hydrants checked", AppDriver.title(step));
		// The number step starts at 0 before anything is typed.
		assertEquals("0", Form.field(step, "Hydrants checked").getText().toString());
		type(step, "Hydrants checked", "6");
		menu(R.id.next);
		type(next(), "Permit number", "P-2291");
		menu(R.id.next);

		step = next();
		assertEquals("Measurements", AppDriver.title(step));
		type(step, "Pressure (psi)", "61.5");
		// The review and the stored report keep 1,200 and 1 1/2 exactly as typed.
		type(step, "Flow (gal/min)", "1,200");
		type(step, "Pipe size (in)", "1 1/2");
		type(step, "Repair estimate", "250");
		type(step, "Valves turned", "3");
		menu(R.id.next);

		assertEquals("Site conditions", AppDriver.title(next()));
		step = tap("Hazards");
		((CheckBox) step.findViewById(R.id.checkbox)).setChecked(true);
		menu(R.id.next);
		step = next();
		assertEquals("Conditions recorded", AppDriver.title(step));
		// On the last step the Next item is titled Done, and it leads to the Review screen.
		assertEquals("Done", options().findItem(R.id.next).getTitle().toString());
		menu(R.id.next);

		Activity review = next();
		assertEquals(Review.class, review.getClass());
		String rows = AppDriver.texts(review.findViewById(R.id.listDetail));
		// The review lists label and value pairs in step order. Kind shows Routine, chosen by the
		// code, and Repair estimate shows as $250 while 250 is stored.
		assertTrue(rows, rows.contains("Title | Hydrant check | Access code | alpha | Kind | Routine | Hydrants checked | 6 | "
				+ "Permit number | P-2291 | Measurements | Pressure (psi) | 61.5 | Flow (gal/min) | 1,200 | "
				+ "Pipe size (in) | 1 1/2 | Repair estimate | $250 | Valves turned | 3 | "));
		assertTrue(rows, rows.contains("Hazards | Traffic | "));
		menu(R.id.submit);

		Element stored = parse(storedReport());
		assertEquals("Hydrant check", text(detail(stored, "201"), "value"));
		assertEquals("alpha", text(detail(stored, "202"), "value"));
		// Detail 203 stores the chosen item 2031 as a selection, not a value. Its item's details
		// use ids 20311 and 20312.
		assertEquals("2031", text(detail(stored, "203"), "selection"));
		assertEquals("6", text(detail(stored, "20311"), "value"));
		assertEquals("P-2291", text(detail(stored, "20312"), "value"));
		assertEquals("61.5", text(detail(stored, "2041"), "value"));
		assertEquals("1,200", text(detail(stored, "2042"), "value"));
		assertEquals("1 1/2", text(detail(stored, "2043"), "value"));
		assertEquals("250", text(detail(stored, "2044"), "value"));
		assertEquals("3", text(detail(stored, "2045"), "value"));
		// The checked box is stored as YES, while detail 20522, never touched, has no element in
		// the report.
		assertEquals("YES", text(detail(stored, "20521"), "value"));
		assertNull(detail(stored, "20522"));

		// the completion closes every screen of the wizard
		AppDriver.click(AppDriver.dialog("Upload Complete"), "OK");
		while (top() != home) {
			back();
		}
	}

	@Test
	public void loginCodeSelectsTheItemOfTheFollowingMenu() {
		Activity step = startWizard(inspections());
		type(step, "Title", "Night call-out");
		menu(R.id.next);
		step = next();
		// zulu is rejected with Invalid code and the step stays. Bravo is accepted, selects item
		// 2032 of detail 203, and leads to that item's first step, Crew dispatched.
		type(step, "Access code", "zulu");
		menu(R.id.next);
		assertEquals("Invalid code", shadowOf(AppDriver.dialog("Attention")).getMessage());

		type(step, "Access code", "Bravo");
		menu(R.id.next);
		step = next();
		assertEquals("Crew dispatched", AppDriver.title(step));
		AppOrderApplication app = (AppOrderApplication) step.getApplication();
		assertEquals(Long.valueOf(2032), app.getWorkingReportType().getDetails().findDetailTypeById(203L).getSelection());
	}

	@Test
	public void multipleAddsAnotherInstanceAndNextLeavesEveryStep() {
		Activity measurements = toMeasurements(inspections());

		// the repeating group opens its first instance by itself
		Activity readings = tap("Readings");
		// Tapping Readings opens the group's list screen, titled Back, which itself starts the
		// first instance.
		assertEquals("Back", AppDriver.title(readings));
		Activity instance = next();
		assertEquals("Adding Readings", AppDriver.title(instance));
		Activity reading = tap("Reading");
		type(reading, "Meter", "M-1");
		type(reading, "Value", "3.5");
		pressBack();
		back();
		// Add another keeps M-1 and opens a new instance. Save on the second instance closes the
		// group's list.
		menu(R.id.add_another);
		back();

		instance = next();
		reading = tap("Reading");
		type(reading, "Meter", "M-2");
		type(reading, "Value", "4");
		pressBack();
		back();
		menu(R.id.save);
		back();
		// After Save, the list screen is finishing but still shows both instances in order.
		assertTrue(readings.isFinishing());
		assertEquals("Readings | M-1, 3.5 | Readings | M-2, 4 | ", AppDriver.texts(readings.findViewById(R.id.listDetail)));
		assertSame(measurements, back());

		// the group, then one nested group per instance
		String xml = reportXml();
		// The group's XML runs from its first 206 element to the 205 element that follows it.
		String group = xml.substring(xml.indexOf("<Detail detailType=\"206\">"), xml.indexOf("<Detail detailType=\"205\">"));
		// Splitting with limit -1 keeps empty pieces, so the piece count minus one counts the tag.
		// The outer group plus one nested 206 per instance gives three.
		assertEquals(3, group.split("<Detail detailType=\"206\">", -1).length - 1);
		assertTrue(group, group.matches(".*<Detail detailType=\"20611\"><!\\[CDATA\\[M-1]]></Detail>"
				+ "<Detail detailType=\"20612\"><!\\[CDATA\\[3.5]]></Detail>.*<Detail detailType=\"206\">.*"
				+ "<Detail detailType=\"20611\"><!\\[CDATA\\[M-2]]></Detail><Detail detailType=\"20612\"><!\\[CDATA\\[4]]></Detail>.*"));

		// Next goes on from every later step to the review
		for (String title : new String[] { "Site conditions", "Send copy to", "Site contact phone" }) {
			menu(R.id.next);
			assertEquals(title, AppDriver.title(next()));
		}
		menu(R.id.next);
		assertEquals(Review.class, next().getClass());
	}

	// Cancel on an added instance drops that addition only: the instances saved before it stay
	@Test
	public void cancelledAdditionKeepsTheSavedInstances() {
		Activity measurements = toMeasurements(inspections());
		tap("Readings");
		next();
		Activity reading = tap("Reading");
		type(reading, "Meter", "M-1");
		type(reading, "Value", "3.5");
		pressBack();
		back();
		menu(R.id.add_another);
		back();
		next();
		// Up (android.R.id.home) on the new instance opens the Attention dialog, whose Cancel
		// discards that instance.
		shadowOf(top()).clickMenuItem(android.R.id.home);
		AppDriver.click(AppDriver.dialog("Attention"), "Cancel");
		back();
		assertSame(measurements, back());
		// The Readings row numbers the saved instances, here just one: 1. M-1, 3.5.
		assertEquals("1. M-1, 3.5", Form.value(measurements, "Readings"));
	}

	// Back on the instance that Add another opened goes back to the group's list, as on the first one
	@Test
	public void backOnAnotherInstanceReturnsToTheList() {
		toMeasurements(inspections());
		Activity readings = tap("Readings");
		next();
		Activity reading = tap("Reading");
		type(reading, "Meter", "M-1");
		pressBack();
		back();
		menu(R.id.add_another);
		back();
		next();
		// pressBack on the second instance must return to the Readings list without starting
		// another screen.
		pressBack();
		assertSame(readings, back());
		assertNull(AppDriver.app().getNextStartedActivity());
	}

	// DetailTypeWrapper.skip: a detail not shown on phones, or display-only and blank, is no step of the wizard
	@Test
	public void nextSkipsNonPhoneAndBlankDisplayOnlyDetails() {
		Activity home = inspections();
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// Hiding 201, the Title detail, makes Access code the first step. Marking the blank Permit
		// number, 20312, display-only makes Next go from Hydrants checked straight to
		// Measurements.
		app.getWorkingReportType().hideField("201");
		app.getWorkingReportType().getDetails().findDetailTypeById(20312L).getDetailType().setDisplayOnly(true);

		Activity step = startWizard(home);
		assertEquals("Access code", AppDriver.title(step));
		type(step, "Access code", "alpha");
		menu(R.id.next);
		type(next(), "Hydrants checked", "6");
		menu(R.id.next);
		assertEquals("Measurements", AppDriver.title(next()));
	}

	// a suggested detail left blank asks: Enter stays on the step, Continue goes to the next one
	@Test
	public void suggestedDetailOffersEnterOrContinue() throws Exception {
		Activity home = inspections();
		// Replaces the Permit number's name element in the report type with one that adds a
		// suggested text.
		Form.editReportType(home, "2", "<name><![CDATA[Permit number]]></name>",
				"<name><![CDATA[Permit number]]></name><suggested>The permit number is on the hydrant tag.</suggested>");
		Activity step = startWizard(home);
		type(step, "Title", "Hydrant check");
		menu(R.id.next);
		type(next(), "Access code", "alpha");
		menu(R.id.next);
		// Hydrants checked is left at its default and passes Next without prompting.
		next();
		menu(R.id.next);
		step = next();
		assertEquals("Permit number", AppDriver.title(step));

		menu(R.id.next);
		AlertDialog suggested = AppDriver.dialog("Attention");
		assertEquals("The permit number is on the hydrant tag.", shadowOf(suggested).getMessage());
		// Enter closes the prompt and starts no new screen, so the step stays. Continue afterwards
		// moves on to Measurements.
		AppDriver.click(suggested, "Enter");
		assertNull(AppDriver.app().getNextStartedActivity());
		menu(R.id.next);
		AppDriver.click(AppDriver.dialog("Attention"), "Continue");
		assertEquals("Measurements", AppDriver.title(next()));
	}
}
