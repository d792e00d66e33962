/*
 * Tracks the device location from the GPS and network providers and copies each fix into the
 * application. If the startup data gives a positive track interval, a timer thread also sends a
 * check-in with the newest fix on that interval. onCreate seeds the location from the newest
 * last-known fix before the timer starts, and onDestroy removes the listener and cancels the
 * timer.
 */
package com.selriria.library.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.StartupData;
import com.selriria.library.xml.StartupDataParser;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service implements LocationListener {
	private static final String TAG = LocationService.class.toString();
	/**
	 * Passed to requestLocationUpdates: at least 10000 ms and 10 m between updates.
	 */
	private static final long MIN_TIME = 10000;
	private static final float MIN_DISTANCE = 10;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private LocationManager locationManager;
	/**
	 * volatile because the listener writes it on the main thread while the check-in timer thread
	 * reads it.
	 */
	private volatile Location location;
	private Timer checkinTimer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		Location last = null;
		for (String provider : PROVIDERS) {
			// A provider the device lacks is skipped, since requesting updates from it would
			// throw.
			if (providers.contains(provider)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
				Location l = locationManager.getLastKnownLocation(provider);
				// Keeps the fix with the latest timestamp; GPS at time 100 and network at 250
				// seeds the network fix.
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
		}
		if (last != null) {
			onLocationChanged(last);
		}
		startCheckin();
	}

	private void startCheckin() {
		StartupData sd = ((AppOrderApplication) getApplication()).getStartupData();
		if (sd == null || sd.getTrackInterval() == null) {
			return;
		}
		long seconds;
		try {
			// The interval is text in seconds, trimmed first; text that does not parse, or a value
			// of zero or less, leaves check-in off.
			seconds = Long.parseLong(sd.getTrackInterval().trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad trackInterval " + sd.getTrackInterval());
			return;
		}
		if (seconds <= 0) {
			return;
		}
		checkinTimer = new Timer();
		checkinTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				StartupData sd = ((AppOrderApplication) getApplication()).getStartupData();
				// Startup data is read again on each tick to get the current user; ticks before
				// the first fix send nothing.
				if (location != null && sd != null) {
					new StartupDataParser().checkin(LocationService.this, sd.getUser(), location);
				}
			}
		}, seconds * 1000, seconds * 1000);
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		if (checkinTimer != null) {
			checkinTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "location " + location);
		this.location = location;
		((AppOrderApplication) getApplication()).setLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
