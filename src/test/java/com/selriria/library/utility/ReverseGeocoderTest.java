/*
 * Tests how the user settings choose a reverse geocoder. ReverseGeocoder uses the device geocoder,
 * shadowed here by DeviceGeocoder, and Location's web-service lookup moves on to another service
 * in auto mode when one fails. setUp resets the shadow, gives it one known address, starts the app
 * and sends requests for outside hosts to the backend. settings is the app's live UserSettings, so
 * each change applies to the next lookup.
 */
package com.selriria.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;
import com.selriria.library.activity.detail.SetLocation;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.SettingsParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ReverseGeocoderTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;
	private AppOrderApplication app;
	private UserSettings settings;

	@Before
	public void setUp() throws Exception {
		DeviceGeocoder.reset();
		// This is the only address the device geocoder knows. Lookups within 0.002 degrees of it
		// in both latitude and longitude return it.
		DeviceGeocoder.know("130", "Water St", "Riverton", "Oregon", "97201", 45.5240, -122.6752);
		home = AppDriver.startApp();
		app = (AppOrderApplication) home.getApplication();
		settings = app.getSettings();
		// Yahoo's and GeoNames' servers are outside: the backend stand-in answers for them
		Server.redirectOutsideHosts();
	}

	@Test
	public void theSettingChoosesTheGeocoder() throws Exception {
		// REV_GEO_GOOGLE, whether chosen directly or as the auto choice, uses the device geocoder
		// and finds the known street.
		settings.setReverseGeocoder(UserSettings.REV_GEO_GOOGLE);
		assertEquals("Water St", new ReverseGeocoder(home).getFromLocation(45.5240, -122.6752, 1).get(0).getThoroughfare());
		settings.setReverseGeocoder(UserSettings.REV_GEO_AUTO);
		settings.setAutoReverseGeocoder(UserSettings.REV_GEO_GOOGLE);
		assertEquals("Water St", new ReverseGeocoder(home).getFromLocation(45.5240, -122.6752, 1).get(0).getThoroughfare());

		// Location -> Update asks Yahoo or GeoNames, which the device's geocoder does not replace: they answer with the
		// stored address nearest the map's centre (seed: site 502 at 45.5350,-122.6500, report 524 at 45.5212,-122.6731)
		Form.newReport(home);
		// Opens the map screen for the new report's Location detail, where the update menu item
		// looks up the address at the map centre.
		SetLocation set = (SetLocation) Form.tap("Location");
		// Each map centre is set next to a different seed record, so each service must answer with
		// the address of the record nearest to it.
		update(set, UserSettings.REV_GEO_YAHOO, 45.5349, -122.6502, "900 Hilltop Rd, Riverton, OR 97210");
		update(set, UserSettings.REV_GEO_GEO_NAMES, 45.5213, -122.6733, "310 3rd St, Riverton, OR 97204");
	}

	/**
	 * Sets the service, moves the map, picks update and waits until the address view shows the
	 * expected text. If it never does, the failure message names the service.
	 */
	private void update(final SetLocation set, int service, double lat, double lon, final String address) {
		settings.setReverseGeocoder(service);
		Form.map(set).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
		AppDriver.menu(R.id.update);
		assertTrue(UserSettings.REVERSE_GEOCODER[service], AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return address.equals(((TextView) set.findViewById(R.id.address)).getText().toString());
			}
		}));
	}

	@Test
	public void autoMovesOnWhenAGeocoderFailsAndKeepsTheOneThatAnswered() throws Exception {
		Location location = (Location) app.getWorkingReportType().getDetails().findDetailTypeByType("location");
		settings.setReverseGeocoder(UserSettings.REV_GEO_AUTO);
		// Yahoo's and GeoNames' stand-in is down: they cannot be reached, as on a device without them
		backend.stop();

		// when none answers, auto comes round to where it began and the address is unknown
		DeviceGeocoder.setWorking(false);
		// With every service failing the lookup returns null, the auto setting ends on
		// REV_GEO_GOOGLE, and the address's street is stored as 'unknown'.
		assertNull(location.getAddressFromWebService(home, 45.5240, -122.6752));
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_GOOGLE), settings.getAutoReverseGeocoder());
		assertEquals("unknown", location.getAddress().getStreetName());

		DeviceGeocoder.setWorking(true);
		settings.setAutoReverseGeocoder(UserSettings.REV_GEO_YAHOO);
		// Auto now starts from REV_GEO_YAHOO, saved to disk. That service fails, so auto moves to
		// REV_GEO_GOOGLE, which answers from the device geocoder, and the new choice is both in
		// memory and in the saved settings file.
		Parser.saveXml(home, settings);
		assertEquals("130 Water St, Riverton, Oregon 97201", location.getAddressFromWebService(home, 45.5240, -122.6752));
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_GOOGLE), settings.getAutoReverseGeocoder());
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_GOOGLE),
				new SettingsParser().getSettings(home, app.getStartupData().getUser()).getAutoReverseGeocoder());

		// a geocoder the user chose is not swapped for another
		settings.setReverseGeocoder(UserSettings.REV_GEO_YAHOO);
		// A chosen service that fails returns null and leaves both the chosen and the auto setting
		// unchanged.
		assertNull(location.getAddressFromWebService(home, 45.5240, -122.6752));
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_YAHOO), settings.getReverseGeocoder());
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_GOOGLE), settings.getAutoReverseGeocoder());
	}
}
