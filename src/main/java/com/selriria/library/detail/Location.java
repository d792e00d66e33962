/*
 * Keeps a street address with coordinates for a detail, stored in value as Address XML and edited
 * on the SetLocation map screen. getValue parses value into address and centres the map on it;
 * setValue copies the map's camera centre back into the address and serialises it again. When the
 * address is blank and no report is open, getViews starts a background thread that
 * reverse-geocodes the application's location and posts the result to the DetailList handler. The
 * review row shows the address, links to a copied-from report when one is set, and opens the
 * coordinates in a maps app.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.activity.detail.SetLocation;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.utility.ReverseGeocoder;
import com.selriria.library.xml.Parser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Location extends ActivityDetailTypeWrapper {
	private static final String TAG = Location.class.toString();
	
	/**
	 * Appended to the required-address message so the user knows how to set the location.
	 */
	public static final String INSTRUCTIONS = "Slide/zoom map to more precisely capture your actual location. Tap 'Update' when your location is in the crosshairs. Address can be edited from context menu.";

	/**
	 * Set to true when the address is loaded from saved details or geocoded from text.
	 */
	private boolean userModified = false; 
	/**
	 * Guards updateAddressTask so that only one lookup thread runs at a time; the thread clears
	 * the flag when it finishes.
	 */
	private boolean updating = false;
	/**
	 * Shown in place of a blank address while the application already has a location fix.
	 */
	private final String UPDATING = "Updating...";
	private Address address = new Address();
	private String copyFrom = null;
	
	public Location(DetailType detailType) {
		super(detailType);
		activityClass = SetLocation.class;
		activityAction = ".SetLocation.action";
	}
	
	@Override
	public void setValue(Activity activity) {
		Log.i(TAG, "setValue" + value);
		SherlockFragmentActivity sfa = (SherlockFragmentActivity)activity;
		GoogleMap mMap = ((SupportMapFragment) sfa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		LatLng center = mMap.getCameraPosition().target; 
		address.setLatitude("" + center.latitude);
		address.setLongitude("" + center.longitude);
		if (copyFrom != null) {
			address.setCopyFrom(copyFrom);
		}
		value = address.toXML();
		Log.i(TAG, value);
	}
	
	@Override
	public boolean getValue(Activity activity) {
		Log.i(TAG, "getValue1 " + value);
		boolean ret = false;
		if (value != null && !value.trim().equals("")) {
			// "&amp;" becomes "and" before parsing, and Address.factory then builds a fresh
			// address that replaces the current one.
			value = value.replace("&amp;", "and");
			address = Address.factory(value);
			Log.i(TAG, "getValue2 " + address.toXML());
			SherlockFragmentActivity sfa = (SherlockFragmentActivity)activity;
			GoogleMap mMap = ((SupportMapFragment) sfa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Zoom 17 frames the stored point at street level. The cast below assumes the caller
			// is SetLocation.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(address.getLatLng(), 17);
			mMap.animateCamera(cameraUpdate);
			((SetLocation) activity).setAddress(address.toString());
			ret = true;
		}
		return ret;
	}
	
	
	public boolean isUserModified() {
		return userModified;
	}
	public void setUserModified(boolean userModified) {
		this.userModified = userModified;
	}

	@Override
	public String required(Activity activity) {
		// Returns null when the detail is optional or the address has content; a required blank
		// address yields the message with INSTRUCTIONS appended.
		String ret = null;
		if (!this.getDetailType().getRequired()) {
			ret = null; 
		} else if (address.blank()) {
			ret = String.format("Address required.\r\n\r\n%s", INSTRUCTIONS);
		}
		return ret;
	}
	@Override
	public List<View> getReview(final SherlockFragmentActivity activity) {
		ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
		
		((TextView) row.findViewById(R.id.name)).setText(getDetailType().getName());
		((TextView) row.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);

		TextView v = (TextView) row.findViewById(R.id.value);
		v.setText(address.toString());
		// The address text is tappable only when it was copied from another report, and a tap
		// opens that report read-only.
		if (address.getCopyFrom() != null) {
			v.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					viewReport(activity, address.getCopyFrom());
				}
			});
		}

		ImageButton ib = (ImageButton) row.findViewById(R.id.button);
		ib.setImageResource(R.drawable.ic_menu_mapmode);
		
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A geo URI of 0,0 with q set to "lat,lon" lets a maps app mark the stored point,
				// for example "geo:0,0?q=40.7,-74.0".
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(String.format("geo:0,0?q=%s,%s", 
								address.getLatitude(), 
								address.getLongitude())));
				activity.startActivity(intent);
			}
		});

		List<View> ret = new ArrayList<View>();
		ret.add(row);
		return ret;
	}
	
	private void viewReport(SherlockFragmentActivity activity, String reportId) {
		Intent intent = new Intent(activity, ViewReport.class);
		intent.putExtra("reportId", reportId);
		intent.putExtra("viewOnly", "true");
		activity.startActivity(intent);
	}
	
	@Override
	protected int getIcon() {
		return R.drawable.ic_menu_mapmode;
	}


	/**
	 * Forward-geocodes the current address text and uses only the first match. Coordinates are
	 * updated only when that match has both latitude and longitude. Any exception from the
	 * geocoder is logged and yields false.
	 */
	public boolean getLocationFromGoogle(Activity activity) {
		boolean ret = false;
		Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
		try {
			List<android.location.Address> addresses = null;
			addresses = geocoder.getFromLocationName(address.toString(), 1);
			if (addresses.size() > 0) {
				android.location.Address a = addresses.get(0);
				
				if (a.hasLatitude() && a.hasLongitude()) {
					address.setLongitude(""+a.getLongitude());
					address.setLatitude(""+a.getLatitude());
					userModified = true;
					ret = true;
				}
			} else {
				Log.e(this.getClass().toString(), "no addresses");
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return ret;
	}
	
	/**
	 * While the setting is 0 and lookups return null, the next configured reverse geocoder is
	 * tried, with at most REVERSE_GEOCODER.length-1 switches. With a nonzero setting only one
	 * attempt is made.
	 */
	public String getAddressFromWebService(Activity activity, double latitude, double longitude) {
		int attempts = 0;
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		UserSettings settings = app.getSettings(app.getStartupData().getUser()); 
		String ret;
		while(true) {
			ret = getAddressFromWebService_(activity, latitude, longitude);	
			if (settings.getReverseGeocoder()!=0) break;
			if (ret != null)  break;
			if (attempts >= (UserSettings.REVERSE_GEOCODER.length-1)) break;
			attempts++;
			Log.i(TAG, "failed: " + attempts);
			settings.nextRevGeoCoder();
		}
		// Settings are saved when a later geocoder was reached after a failure but before the last
		// one. For example, with three geocoders, attempts of 1 saves, while 0 or 2 does not.
		if (attempts>0 && attempts<UserSettings.REVERSE_GEOCODER.length-1) {
			Parser.saveXml(activity, settings);
		}
		// An address that no lookup filled is given the street name "unknown".
		if (address.blank()) {
			address.setStreetName("unknown");
		}
		return ret;
	}

	
	/**
	 * Fills address fields from the first result, setting each only when present so earlier values
	 * survive. The feature name becomes the street number only when it differs from the
	 * thoroughfare. Returns null only when the lookup throws; an empty result still returns the
	 * current address text.
	 */
	public String getAddressFromWebService_(Activity activity, double latitude, double longitude) {
		ReverseGeocoder geocoder = new ReverseGeocoder(activity);
		try {
			List<android.location.Address> addresses = null;
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if ((addresses != null) && (addresses.size() > 0)) {
				if (addresses.get(0).getFeatureName() != null && !addresses.get(0).getFeatureName().equals(addresses.get(0).getThoroughfare())) {
					address.setStreetNumber(addresses.get(0).getFeatureName());
				}
				if (addresses.get(0).getThoroughfare() != null) {
					address.setStreetName(addresses.get(0).getThoroughfare());
				}
				if (addresses.get(0).getLocality() != null) {
					address.setCity(addresses.get(0).getLocality());
				}
				if (addresses.get(0).getAdminArea() != null) {
					address.setState(addresses.get(0).getAdminArea());
				}
				if (addresses.get(0).getPostalCode() != null) {
					address.setZipCode(addresses.get(0).getPostalCode());
				}
			} else {
				Log.e(this.getClass().toString(), "no addresses");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			return null;
		}
		Log.i(TAG, address.toString() == null ? "null" : address.toString());
		return address.toString();
	}
	
	@Override
	public String getValueText(Activity activity) {
		// "Updating..." appears only for a blank address when a device location exists, which is
		// the case in which a lookup can fill it.
		if (address.blank()) {
			AppOrderApplication app = ((AppOrderApplication) activity.getApplication());
			android.location.Location l = app.getLocation();
			if (l != null) {
				return UPDATING;
			}
		}
		return address.toString();
	}

	@Override
	public void reset(Context context) {
		super.reset(context);
		// Replaces the address with an empty one, so the next getViews can start a fresh lookup.
		address = new Address();
	}

	
	private void updateAddressTask(final Activity activity, final TextView tv) {
		if (updating) return;
		updating = true;
		
		// The thread updates address and value off the UI thread, then passes the new text to
		// DetailList's handler with the TextView in msg.obj so the view is changed on the
		// handler's thread. The activity must be a DetailList. With no location fix nothing is
		// posted and updating is simply cleared.
		Thread t = new Thread() {
			public void run() {
				AppOrderApplication app = ((AppOrderApplication) activity.getApplication());
				android.location.Location l = app.getLocation();
				if (l != null) { 
					double lat = l.getLatitude();
					double lon = l.getLongitude();
					getAddressFromWebService(activity, lat, lon);
					// The coordinates are set from the fix after the lookup, so they reflect the
					// device position even when geocoding found nothing.
					address.setLatitude("" + lat);
					address.setLongitude("" + lon);
					value = address.toXML();
		        	
					Handler handler = ((DetailList) activity).getHandler();
					Message msg = handler.obtainMessage();
					msg.obj = tv;
					msg.getData().putString("text", address.toString());
					handler.sendMessage(msg);
				}
				updating = false;
			}			
		};
		t.start();
	}
	
	@Override
	public List<View> getViews(final SherlockFragmentActivity activity) {
		List<View> ret = super.getViews(activity);
		AppOrderApplication app = ((AppOrderApplication) activity.getApplication());
		// A lookup starts only for a blank address while no working report is open; the value
		// TextView of the first view receives the result.
		if (address.blank() && app.getWorkingReportType().getReport() == null) {
			Log.i(TAG, "address was blank");
			if (ret.size() > 0) {
				TextView tv = (TextView)ret.get(0).findViewById(R.id.value);
				updateAddressTask(activity, tv);
			}
		}
		return ret;
	}

	public Address getAddress() {
		return address;
	}

	@Override
	protected void setValue(Map<String, Detail> values, Report report) {
		super.setValue(values, report);
		Log.i(TAG, "setValue w map " + value);
		// A blank value or the text "null" leaves the current address in place; otherwise the
		// value is parsed and userModified is set.
		if (value != null && !value.trim().equals("") && !value.trim().equals("null")) {
			userModified = true;
			address = Address.factory(value);
		}
	}
	
	/**
	 * Written into the address on the next setValue(Activity), which lets the review row link to
	 * the copied report.
	 */
	public void setCopyFrom(String s) {
		copyFrom = s;
	}
}
