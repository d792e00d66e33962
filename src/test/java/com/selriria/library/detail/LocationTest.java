package com.selriria.library.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.MediaDriver;
import com.selriria.library.activity.detail.SetLocation;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Report;
import com.selriria.library.utility.DeviceGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LocationTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
		DeviceGeocoder.reset();
		DeviceGeocoder.know("130", "Water St", "Riverton", "Oregon", "97201", 45.5240, -122.6752);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void newReportsRowTakesTheAddressOfTheDevicesPositionOnlyWhenThereIsOne() throws Exception {
		Activity home = AppDriver.startApp();
		Activity form = MediaDriver.newReport(home);
		assertEquals("", row(form));
		assertEquals(null, location(form).getValue());
		form.onBackPressed();
		AppDriver.click(AppDriver.dialog("Attention"), "Yes");
		MediaDriver.back(form, home);

		gps(45.5240, -122.6752);
		form = MediaDriver.newReport(home);
		final Activity f = form;
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return row(f).equals("130 Water St, Riverton, Oregon 97201");
			}
		}));
		assertEquals("<address><streetNumber>130</streetNumber><streetName>Water St</streetName><city>Riverton</city>"
				+ "<state>Oregon</state><zipCode>97201</zipCode><latitude>45.524</latitude><longitude>-122.6752</longitude>"
				+ "<copyFrom></copyFrom></address>", location(form).getValue());
	}

	@Test
	public void addressXmlHoldsTheMapCentreAndTheRecordCopiedFrom() throws Exception {
		gps(45.5240, -122.6752);
		Activity form = MediaDriver.newReport(AppDriver.startApp());
		SetLocation set = (SetLocation) MediaDriver.open(form, "Location");
		((SupportMapFragment) set.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.5250, -122.6760)));
		location(form).setCopyFrom("502");
		MediaDriver.back(set, form);
		String xml = location(form).getValue();
		assertEquals("<address><streetNumber>130</streetNumber><streetName>Water St</streetName><city>Riverton</city>"
				+ "<state>Oregon</state><zipCode>97201</zipCode><latitude>45.525</latitude><longitude>-122.676</longitude>"
				+ "<copyFrom>502</copyFrom></address>", xml);
		assertEquals(xml, Address.factory(xml).toXML());
		StringBuilder sb = new StringBuilder();
		location(form).toXML(sb);
		assertEquals("<Detail detailType=\"103\"><![CDATA[" + xml + "]]></Detail>", sb.toString());

		// a stored value in the older "latitude,longitude,street" form
		Report stored = new Report();
		Detail d = new Detail();
		d.setDetailType("103");
		d.setValue("45.5212,-122.6731,310 3rd St");
		stored.getDetails().add(d);
		DetailTypeWrapper.setValues(location(form), stored);
		assertEquals("310", location(form).getAddress().getStreetNumber());
		assertEquals("3rd St", location(form).getAddress().getStreetName());
		assertEquals(new LatLng(45.5212, -122.6731), location(form).getAddress().getLatLng());
	}

	private static String row(Activity form) {
		return String.valueOf(((android.widget.TextView) MediaDriver.row(form, "Location").findViewById(R.id.value)).getText());
	}

	private static Location location(Activity form) {
		return (Location) ((AppOrderApplication) form.getApplication()).getWorkingReportType().getDetails().findDetailTypeByType("location");
	}

	// The device's GPS has a fix here
	private static void gps(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}
}
