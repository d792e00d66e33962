package com.selriria.library.xml;

import android.util.Log;

import com.selriria.library.domain.GeonamesAddress;

/**
 * Reverse geocode with the GeoNames findNearestAddress service
 */
public class GeonamesParser extends Parser {
	private static final String TAG = GeonamesParser.class.toString();
	private static final String USERNAME = "demo";

	public GeonamesParser() {
		// <address> is a container, so its children set the fields of the GeonamesAddress itself.
		super(new String[]{"address"}, null);
		elementToClass.put("geonames", GeonamesAddress.class);
	}

	/**
	 * @return The nearest address, or null if there is none or the service can't be reached
	 */
	public GeonamesAddress getAddress(double lat, double lon) {
		// "" + lat uses Double.toString, e.g. 40.5, or 1.0E-4 for a very small value.
		String url = String.format("http://api.geonames.org/findNearestAddress?lat=%s&lng=%s&username=%s", "" + lat, "" + lon, USERNAME);
		Log.d(TAG, url);
		GeonamesAddress ret = (GeonamesAddress) getObjectFromUrl(url);
		if (ret != null && ret.lat == null) {
			// a <status> reply instead of an <address>
			ret = null;
		}
		return ret;
	}
}
