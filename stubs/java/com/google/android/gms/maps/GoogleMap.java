// Stand-in for Google Play services maps (not served by any registry): keeps markers, camera, listeners and
// the my-location flag, and draws nothing (so the map type the app sets has no effect). Camera moves take effect
// at once and the OnCameraChangeListener is called afterwards on the main looper, as the real map does once the
// move is done.
// getMyLocation gives the newest last known fix of the device's location providers while the my-location
// layer is on, else null. Not in the real API, for tests: getMarkers() and clickMarker(Marker).
package com.google.android.gms.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private static final String TAG = GoogleMap.class.toString();

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final SupportMapFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 0;
	private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), Projection.MIN_ZOOM);
	private boolean myLocationEnabled = false;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public synchronized CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		changeCamera(update);
	}

	/**
	 * Unlike the real map, which animates over time, this moves at once, exactly as moveCamera
	 * does.
	 */
	public void animateCamera(CameraUpdate update) {
		changeCamera(update);
	}

	private void changeCamera(CameraUpdate update) {
		final CameraPosition position;
		int[] size = viewSize();
		synchronized (this) {
			position = update.apply(cameraPosition, size[0], size[1], density());
			cameraPosition = position;
		}
		Log.d(TAG, "camera " + position);
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnCameraChangeListener listener;
				synchronized (GoogleMap.this) {
					listener = onCameraChangeListener;
				}
				if (listener != null) {
					listener.onCameraChange(position);
				}
			}
		});
	}

	public Projection getProjection() {
		int[] size = viewSize();
		return new Projection(getCameraPosition(), size[0], size[1], density());
	}

	public synchronized Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Only markers are removed. The real clear also removes every other shape added to the map,
	 * such as polylines and circles.
	 */
	public synchronized void clear() {
		markers.clear();
	}

	/**
	 * The type is dropped and nothing changes, whereas the real map switches between normal,
	 * satellite, terrain and hybrid tiles.
	 */
	public void setMapType(int type) {
	}

	public synchronized void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public synchronized boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Location getMyLocation() {
		Activity activity = fragment.getActivity();
		if (!isMyLocationEnabled() || activity == null) {
			return null;
		}
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public synchronized void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public synchronized void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public synchronized void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/** Not in the real API: the markers now on the map, in the order they were added. */
	public synchronized List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Not in the real API: a user taps the marker, and then its info window unless the marker-click listener
	 * consumed the tap (by default the camera centres on the marker and its info window opens). Main thread only.
	 */
	public void clickMarker(Marker marker) {
		OnMarkerClickListener markerListener;
		OnInfoWindowClickListener infoWindowListener;
		synchronized (this) {
			markerListener = onMarkerClickListener;
			infoWindowListener = onInfoWindowClickListener;
		}
		if (markerListener != null && markerListener.onMarkerClick(marker)) {
			return;
		}
		animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		if (infoWindowListener != null) {
			infoWindowListener.onInfoWindowClick(marker);
		}
	}

	/** The map view's size in pixels; before it is laid out, the screen's. */
	private int[] viewSize() {
		View view = fragment.getView();
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			return new int[] { view.getWidth(), view.getHeight() };
		}
		DisplayMetrics metrics = resources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	private float density() {
		return resources().getDisplayMetrics().density;
	}

	private Resources resources() {
		Activity activity = fragment.getActivity();
		return activity == null ? Resources.getSystem() : activity.getResources();
	}
}
