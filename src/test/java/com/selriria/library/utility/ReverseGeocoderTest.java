package com.selriria.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.SettingsParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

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
		DeviceGeocoder.know("130", "Water St", "Riverton", "Oregon", "97201", 45.5240, -122.6752);
		home = AppDriver.startApp();
		app = (AppOrderApplication) home.getApplication();
		settings = app.getSettings();
		// Yahoo's and GeoNames' servers are outside: here they cannot be reached, as on a device without them
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		backend.stop();
	}

	@Test
	public void theSettingChoosesTheGeocoder() throws Exception {
		settings.setReverseGeocoder(UserSettings.REV_GEO_GOOGLE);
		assertEquals("Water St", new ReverseGeocoder(home).getFromLocation(45.5240, -122.6752, 1).get(0).getThoroughfare());
		settings.setReverseGeocoder(UserSettings.REV_GEO_AUTO);
		settings.setAutoReverseGeocoder(UserSettings.REV_GEO_GOOGLE);
		assertEquals("Water St", new ReverseGeocoder(home).getFromLocation(45.5240, -122.6752, 1).get(0).getThoroughfare());

		// the device's geocoder knows the place, but Yahoo and GeoNames are asked
		for (int service : new int[] { UserSettings.REV_GEO_YAHOO, UserSettings.REV_GEO_GEO_NAMES }) {
			settings.setReverseGeocoder(service);
			try {
				new ReverseGeocoder(home).getFromLocation(45.5240, -122.6752, 1);
				fail(UserSettings.REVERSE_GEOCODER[service] + " answered");
			} catch (IOException e) {
				// no answer from that service
			}
		}
	}

	@Test
	public void autoMovesOnWhenAGeocoderFailsAndKeepsTheOneThatAnswered() throws Exception {
		Location location = (Location) app.getWorkingReportType().getDetails().findDetailTypeByType("location");
		settings.setReverseGeocoder(UserSettings.REV_GEO_AUTO);

		// when none answers, auto comes round to where it began and the address is unknown
		DeviceGeocoder.setWorking(false);
		assertNull(location.getAddressFromWebService(home, 45.5240, -122.6752));
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_GOOGLE), settings.getAutoReverseGeocoder());
		assertEquals("unknown", location.getAddress().getStreetName());

		DeviceGeocoder.setWorking(true);
		settings.setAutoReverseGeocoder(UserSettings.REV_GEO_YAHOO);
		Parser.saveXml(home, settings);
		assertEquals("130 Water St, Riverton, Oregon 97201", location.getAddressFromWebService(home, 45.5240, -122.6752));
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_GOOGLE), settings.getAutoReverseGeocoder());
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_GOOGLE),
				new SettingsParser().getSettings(home, app.getStartupData().getUser()).getAutoReverseGeocoder());

		// a geocoder the user chose is not swapped for another
		settings.setReverseGeocoder(UserSettings.REV_GEO_YAHOO);
		assertNull(location.getAddressFromWebService(home, 45.5240, -122.6752));
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_YAHOO), settings.getReverseGeocoder());
		assertEquals(Integer.valueOf(UserSettings.REV_GEO_GOOGLE), settings.getAutoReverseGeocoder());
	}
}
