// Stand-in for Google Play services maps (not served by any registry): the part of the earth the camera shows.
package com.google.android.gms.maps.model;

/**
 * Only the bounds, unlike the real one, which also has corner points.
 */
public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
