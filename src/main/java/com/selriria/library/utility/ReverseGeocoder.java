/*
 * Turns coordinates into addresses using the back end chosen in the current user's settings. The
 * Yahoo and GeoNames parsers each fill one Address, and any other setting goes to the platform
 * Geocoder; an auto setting is replaced by the stored auto choice. Place-name lookups always use
 * the platform Geocoder.
 */
package com.selriria.library.utility;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.GeonamesAddress;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.domain.YahooAddress;
import com.selriria.library.xml.GeonamesParser;
import com.selriria.library.xml.YahooAddressParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geocoder backed by the service the user chose in Settings; "auto" uses the one that last worked
 */
public class ReverseGeocoder {
	private static final String TAG = ReverseGeocoder.class.toString();

	private Activity activity;

	public ReverseGeocoder(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @throws IOException when the service gives no answer, so that "auto" moves on to the next one
	 */
	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		// Requires startup data with a user, because settings are stored per user.
		UserSettings settings = app.getSettings(app.getStartupData().getUser());
		int service = settings.getReverseGeocoder();
		if (service == UserSettings.REV_GEO_AUTO) {
			service = settings.getAutoReverseGeocoder();
		}
		// service is also an index into REVERSE_GEOCODER, so it must fall within that array.
		Log.d(TAG, String.format("%s,%s with %s", latitude, longitude, UserSettings.REVERSE_GEOCODER[service]));
		List<Address> ret = new ArrayList<Address>();
		// Only the two parser branches use this Address: it uses the default locale and has only
		// house, street, city, state and postal code filled in. Those branches return exactly one
		// entry and ignore maxResults.
		Address a = new Address(Locale.getDefault());
		if (service == UserSettings.REV_GEO_YAHOO) {
			YahooAddress ya = new YahooAddressParser().getAddress("" + latitude, "" + longitude);
			if (ya == null) {
				// A null answer is turned into an IOException, matching how the platform Geocoder
				// reports failure, so one catch covers all back ends.
				throw new IOException("no answer from Yahoo");
			}
			a.setFeatureName(ya.house);
			a.setThoroughfare(ya.street);
			a.setLocality(ya.city);
			a.setAdminArea(ya.state);
			a.setPostalCode(ya.postal);
			ret.add(a);
		} else if (service == UserSettings.REV_GEO_GEO_NAMES) {
			GeonamesAddress ga = new GeonamesParser().getAddress(latitude, longitude);
			if (ga == null) {
				throw new IOException("no answer from GeoNames");
			}
			a.setFeatureName(ga.streetNumber);
			a.setThoroughfare(ga.street);
			a.setLocality(ga.placename);
			a.setAdminArea(ga.adminName1);
			a.setPostalCode(ga.postalcode);
			ret.add(a);
		} else {
			// Only this branch uses maxResults, and it may return several addresses or none.
			ret = new Geocoder(activity, Locale.getDefault()).getFromLocation(latitude, longitude, maxResults);
		}
		return ret;
	}

	public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		return new Geocoder(activity, Locale.getDefault()).getFromLocationName(locationName, maxResults);
	}
}
