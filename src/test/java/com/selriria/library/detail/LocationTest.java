/*
 * Robolectric tests of the Location detail, with DeviceGeocoder installed as a shadow. setUp
 * resets it and teaches it one address at one position. Tests set the device's GPS fix through
 * AppDriver, open a new report, and check the row text and the address XML the detail holds. The
 * second test also moves the map on SetLocation, sets copyFrom, and reads an older comma-separated
 * value back through DetailTypeWrapper.setValues. location() reaches the form's working Location
 * detail.
 */
package com.selriria.library.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.library.AppDriver;
import com.selriria.library.Form;
import com.selriria.library.activity.detail.SetLocation;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Report;
import com.selriria.library.utility.DeviceGeocoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LocationTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Before
	public void setUp() throws Exception {
		// Reset first, so what an earlier test taught the shadow does not carry into this one.
		DeviceGeocoder.reset();
		DeviceGeocoder.know("130", "Water St", "Riverton", "Oregon", "97201", 45.5240, -122.6752);
	}

	@Test
	public void newReportsRowTakesTheAddressOfTheDevicesPositionOnlyWhenThereIsOne() throws Exception {
		Activity home = AppDriver.startApp();
		Activity form = Form.newReport(home);
		// With no GPS fix, the row text is empty and the detail's value is null.
		assertEquals("", Form.value(form, "Location"));
		assertEquals(null, location(form).getValue());
		// Leaving the unsaved form raises an Attention dialog; Yes discards it, and back returns
		// to home for the second form.
		form.onBackPressed();
		AppDriver.click(AppDriver.dialog("Attention"), "Yes");
		AppDriver.back();

		// With a fix at the known position, the new form fills the row. The lookup does not finish
		// at once, hence the waitFor.
		AppDriver.gps(45.5240, -122.6752);
		form = Form.newReport(home);
		final Activity f = form;
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return Form.value(f, "Location").equals("130 Water St, Riverton, Oregon 97201");
			}
		}));
		// 45.5240 is printed as 45.524 because the double's text drops the trailing zero; copyFrom
		// is empty until set.
		assertEquals("<address><streetNumber>130</streetNumber><streetName>Water St</streetName><city>Riverton</city>"
				+ "<state>Oregon</state><zipCode>97201</zipCode><latitude>45.524</latitude><longitude>-122.6752</longitude>"
				+ "<copyFrom></copyFrom></address>", location(form).getValue());
	}

	@Test
	public void addressXmlHoldsTheMapCentreAndTheRecordCopiedFrom() throws Exception {
		AppDriver.gps(45.5240, -122.6752);
		Activity form = Form.newReport(AppDriver.startApp());
		SetLocation set = (SetLocation) Form.tap("Location");
		// The stored latitude and longitude follow the map centre, 45.525 and -122.676, while the
		// street fields keep the geocoded address.
		Form.map(set).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.5250, -122.6760)));
		location(form).setCopyFrom("502");
		// pressBack leaves SetLocation and back settles on the form before the value is read.
		AppDriver.pressBack();
		AppDriver.back();
		String xml = location(form).getValue();
		assertEquals("<address><streetNumber>130</streetNumber><streetName>Water St</streetName><city>Riverton</city>"
				+ "<state>Oregon</state><zipCode>97201</zipCode><latitude>45.525</latitude><longitude>-122.676</longitude>"
				+ "<copyFrom>502</copyFrom></address>", xml);
		// Address.factory parses the XML and toXML reproduces it unchanged.
		assertEquals(xml, Address.factory(xml).toXML());
		StringBuilder sb = new StringBuilder();
		location(form).toXML(sb);
		// The detail wraps the address XML in CDATA under detailType 103.
		assertEquals("<Detail detailType=\"103\"><![CDATA[" + xml + "]]></Detail>", sb.toString());

		// a stored value in the older "latitude,longitude,street" form
		Report stored = new Report();
		Detail d = new Detail();
		d.setDetailType("103");
		// Three comma parts: latitude, longitude and street, with the street "310 3rd St" split
		// into number 310 and name 3rd St.
		d.setValue("45.5212,-122.6731,310 3rd St");
		stored.getDetails().add(d);
		DetailTypeWrapper.setValues(location(form), stored);
		assertEquals("310", location(form).getAddress().getStreetNumber());
		assertEquals("3rd St", location(form).getAddress().getStreetName());
		assertEquals(new LatLng(45.5212, -122.6731), location(form).getAddress().getLatLng());
	}

	@Test
	public void anAddressWithAnAngleBracketIsReadBackWhenTheLocationOpens() throws Exception {
		// A second known address whose street holds an ampersand and whose city holds angle
		// brackets.
		DeviceGeocoder.know("7", "Water & Main St", "Riverton <East>", "Oregon", "97201", 45.6, -122.6);
		AppDriver.gps(45.6, -122.6);
		final Activity form = Form.newReport(AppDriver.startApp());
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return Form.value(form, "Location").equals("7 Water & Main St, Riverton <East>, Oregon 97201");
			}
		}));
		Form.tap("Location");
		// the location screen reads the address back from its xml, an ampersand as "and"
		assertEquals("Riverton <East>", location(form).getAddress().getCity());
		assertEquals("Water and Main St", location(form).getAddress().getStreetName());
	}

	private static Location location(Activity form) {
		// The form's working detail under the key "location", cast to Location.
		return (Location) Form.working(form, "location");
	}
}
