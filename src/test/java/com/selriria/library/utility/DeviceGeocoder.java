package com.selriria.library.utility;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shadow of android.location.Geocoder for the tests: the device's geocoding service knows the addresses a test
 * gives it (each with its coordinates) and answers both ways from them, or fails when there is no service.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
	/**
	 * State is static and shared by every test in the JVM. Call reset() before each test, or
	 * earlier addresses and a stopped service carry over.
	 */
	private static List<Address> known = new ArrayList<Address>();
	private static boolean working = true;

	public static void reset() {
		known = new ArrayList<Address>();
		working = true;
	}

	public static void setWorking(boolean b) {
		working = b;
	}

	public static Address know(String number, String street, String city, String state, String zip, double lat, double lon) {
		Address a = new Address(Locale.US);
		a.setFeatureName(number);
		a.setThoroughfare(street);
		a.setLocality(city);
		a.setAdminArea(state);
		a.setPostalCode(zip);
		a.setLatitude(lat);
		a.setLongitude(lon);
		known.add(a);
		return a;
	}

	@Implementation
	protected static boolean isPresent() {
		// Always present. A failing service is shown by the IOException in check(), not by
		// absence.
		return true;
	}

	/** The known addresses within about 200 m. */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		check();
		List<Address> ret = new ArrayList<Address>();
		for (Address a : known) {
			// A box, not a circle. 0.002° of latitude is about 222 m; of longitude at 45.5° it is
			// about 156 m.
			if (Math.abs(a.getLatitude() - latitude) < 0.002 && Math.abs(a.getLongitude() - longitude) < 0.002) {
				ret.add(a);
			}
		}
		// A maxResults of zero yields an empty list.
		return ret.size() > maxResults ? ret.subList(0, maxResults) : ret;
	}

	/** The known addresses whose street and city are in the name. */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		check();
		List<Address> ret = new ArrayList<Address>();
		for (Address a : known) {
			// A case-sensitive substring match on "<number> <street>" and the city; state and zip
			// are ignored. For example, "130 Water St, Riverton" matches.
			if (locationName.contains(a.getFeatureName() + " " + a.getThoroughfare()) && locationName.contains(a.getLocality())) {
				ret.add(a);
			}
		}
		return ret.size() > maxResults ? ret.subList(0, maxResults) : ret;
	}

	private static void check() throws IOException {
		if (!working) {
			throw new IOException("Service not Available");
		}
	}
}
