// Stand-in for Google Play services maps (not served by any registry): a marker the map keeps (one object per
// GoogleMap.addMarker call, so it can be a HashMap key). Not in the real API, for tests: getIcon().
package com.google.android.gms.maps.model;

/**
 * Fixed at creation, with no setters or remove, unlike the real Marker.
 */
public final class Marker {
	private final String id;
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** Not in the real API: the image the marker was given. */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
