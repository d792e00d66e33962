/*
 * Drives the Inspections wizard to its Site conditions step and sets the GPS position detail
 * there. The value comes either from moving the map under the screen's cross or from its
 * current-location button. The chosen coordinates must show in the row and reopen the map on
 * themselves. They must also reach the submitted report, both as latitude and longitude elements
 * and as a detail value.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Form;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetCoordinatesTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
	}

	@Test
	public void coordinatesUnderTheCrossGoIntoTheWizardsReport() throws Exception {
		Activity conditions = walkTo(inspection(), "Site conditions");
		SetCoordinates set = (SetCoordinates) Form.tap("GPS position");
		Form.map(set).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.5349, -122.6503)));
		// Idling the main looper lets the screen react to the camera move before its lat and lon
		// fields are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("45.5349", AppDriver.text(set, R.id.lat));
		assertEquals("-122.6503", AppDriver.text(set, R.id.lon));
		// The pressBack then back pair leaves the detail screen and returns to the step that
		// tapped it.
		AppDriver.pressBack();
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(conditions, "GPS position")).contains("45.5349,-122.6503"));

		// on through a step of the group to the wizard's end and its review
		Form.tap("Hazards");
		walkTo(AppDriver.top(), "Review");
		String report = Form.submit();
		assertTrue(report, report.contains("<latitude>45.5349</latitude><longitude>-122.6503</longitude>"));
		assertTrue(report, report.contains("<detail><detailType>2051</detailType><value><![CDATA[45.5349,-122.6503]]></value>"));
	}

	@Test
	public void currentLocationSetsTheCoordinatesAndTheScreenOpensOnThem() throws Exception {
		// The device position that the location button must copy into the detail.
		AppDriver.gps(45.5212, -122.6731);
		Activity conditions = walkTo(inspection(), "Site conditions");
		SetCoordinates set = (SetCoordinates) Form.tap("GPS position");
		set.findViewById(R.id.myLocation).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppDriver.pressBack();
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(conditions, "GPS position")).contains("45.5212,-122.6731"));

		set = (SetCoordinates) Form.tap("GPS position");
		// A fresh SetCoordinates is tapped here, so the camera target comes from the stored value,
		// not from the earlier screen.
		assertEquals(new LatLng(45.5212, -122.6731), Form.map(set).getCameraPosition().target);
	}

	// Home: the Inspections type, then a new report of it
	private Activity inspection() {
		Form.reportType(home, "Inspections");
		home.findViewById(R.id.fo_new_button).performClick();
		return AppDriver.next();
	}

	// Next through the wizard's steps, filling the required title and the access code, up to the step named
	private static Activity walkTo(Activity step, String title) {
		// Each pass fills the Title or Access code step when it is on one, since those steps need
		// a value before Next moves on.
		while (!title.equals(AppDriver.title(step))) {
			if ("Title".equals(AppDriver.title(step))) {
				Form.edit(step.findViewById(R.id.listDetail), 0).setText("Quarterly inspection");
			} else if ("Access code".equals(AppDriver.title(step))) {
				Form.edit(step.findViewById(R.id.listDetail), 0).setText("alpha");
			}
			// WizardRoot has no Next to press: the screen after it has already been started, and
			// next() just picks it up.
			if (!(step instanceof WizardRoot)) {
				AppDriver.menu(R.id.next);
			}
			step = AppDriver.next();
		}
		return step;
	}
}
