// Stand-in for Google Play services maps (not served by any registry): the visible region of a map view of a
// given size, computed from the camera with the Web Mercator projection (256 dp tiles). Nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only the visible region is offered. The real Projection also converts between screen points and
 * LatLng.
 */
public final class Projection {
	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;
	private static final double MAX_LATITUDE = 85.05112878;

	private final VisibleRegion visibleRegion;

	Projection(CameraPosition camera, int width, int height, float density) {
		double world = worldSize(camera.zoom, density);
		double centerY = y(camera.target.latitude) * world;
		double north = latitude((centerY - height / 2.0) / world);
		double south = latitude((centerY + height / 2.0) / world);
		double west;
		double east;
		if (width >= world) {
			west = -180.0;
			east = Math.nextAfter(180.0, 0.0);
		} else {
			double halfSpan = width / 2.0 / world * 360.0;
			west = camera.target.longitude - halfSpan;
			east = camera.target.longitude + halfSpan;
		}
		visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}

	/** Width of the whole world in pixels at this zoom. */
	static double worldSize(float zoom, float density) {
		return 256.0 * density * Math.pow(2.0, zoom);
	}

	/** Longitude to x in [0, 1). */
	static double x(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude to y in [0, 1], 0 at the north edge. */
	static double y(double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0;
	}

	static double longitude(double x) {
		return x * 360.0 - 180.0;
	}

	static double latitude(double y) {
		double yc = Math.max(0.0, Math.min(1.0, y));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * yc))));
	}
}
