package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetCoordinatesTest {
	private Backend backend;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
		home = AppDriver.startApp();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void coordinatesUnderTheCrossGoIntoTheWizardsReport() throws Exception {
		Activity conditions = walkTo(inspection(), "Site conditions");
		SetCoordinates set = (SetCoordinates) MediaDriver.open(conditions, "GPS position");
		map(set).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.5349, -122.6503)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("45.5349", text(set, R.id.lat));
		assertEquals("-122.6503", text(set, R.id.lon));
		MediaDriver.back(set, conditions);
		assertTrue(AppDriver.texts(MediaDriver.row(conditions, "GPS position")).contains("45.5349,-122.6503"));

		Activity review = walkTo(conditions, "Review");
		String report = MediaDriver.submit(review, "2");
		assertTrue(report, report.contains("<latitude>45.5349</latitude><longitude>-122.6503</longitude>"));
		assertTrue(report, report.contains("<detail><detailType>2051</detailType><value><![CDATA[45.5349,-122.6503]]></value>"));
	}

	@Test
	public void currentLocationSetsTheCoordinatesAndTheScreenOpensOnThem() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5212);
		fix.setLongitude(-122.6731);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		Activity conditions = walkTo(inspection(), "Site conditions");
		SetCoordinates set = (SetCoordinates) MediaDriver.open(conditions, "GPS position");
		set.findViewById(R.id.myLocation).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MediaDriver.back(set, conditions);
		assertTrue(AppDriver.texts(MediaDriver.row(conditions, "GPS position")).contains("45.5212,-122.6731"));

		set = (SetCoordinates) MediaDriver.open(conditions, "GPS position");
		assertEquals(new LatLng(45.5212, -122.6731), map(set).getCameraPosition().target);
	}

	// Home: the Inspections type, then a new report of it (Clone starts one like New)
	private Activity inspection() {
		home.findViewById(R.id.recordType).performClick();
		Activity types = MediaDriver.start(home);
		shadowOf((ListView) types.findViewById(android.R.id.list)).performItemClick(1);
		MediaDriver.close(types, home);
		home.findViewById(R.id.fo_clone_button).performClick();
		return MediaDriver.start(home);
	}

	// Next through the wizard's steps, filling the required title and the access code, up to the step named
	private static Activity walkTo(Activity step, String title) {
		while (!title.equals(title(step))) {
			if ("Title".equals(title(step))) {
				MediaDriver.edit(step.findViewById(R.id.listDetail), 0).setText("Quarterly inspection");
			} else if ("Access code".equals(title(step))) {
				MediaDriver.edit(step.findViewById(R.id.listDetail), 0).setText("alpha");
			}
			if (!(step instanceof WizardRoot)) {
				shadowOf(step).clickMenuItem(R.id.next);
			}
			step = MediaDriver.start(step);
		}
		return step;
	}

	private static String title(Activity step) {
		return String.valueOf(((SherlockFragmentActivity) step).getSupportActionBar().getTitle());
	}

	private static GoogleMap map(SetCoordinates set) {
		return ((SupportMapFragment) set.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
