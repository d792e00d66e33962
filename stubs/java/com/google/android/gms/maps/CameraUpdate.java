// Stand-in for Google Play services maps (not served by any registry): a camera move, applied by GoogleMap
// to its camera (for bounds: the zoom and centre that fit the bounds into the map view, less the padding).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final Float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition current, int width, int height, float density) {
		if (bounds == null) {
			return CameraPosition.fromLatLngZoom(target, clampZoom(zoom == null ? current.zoom : zoom));
		}
		double west = Projection.x(bounds.southwest.longitude);
		double spanX = Projection.x(bounds.northeast.longitude) - west;
		if (spanX < 0) {
			spanX += 1.0; // crosses the 180th meridian
		}
		double north = Projection.y(bounds.northeast.latitude);
		double spanY = Projection.y(bounds.southwest.latitude) - north;
		double fitWidth = Math.max(1, width - 2 * padding);
		double fitHeight = Math.max(1, height - 2 * padding);
		double zoomX = log2(fitWidth / (256.0 * density * spanX));
		double zoomY = log2(fitHeight / (256.0 * density * spanY));
		double centerX = (west + spanX / 2.0) % 1.0;
		LatLng center = new LatLng(Projection.latitude(north + spanY / 2.0), Projection.longitude(centerX));
		return CameraPosition.fromLatLngZoom(center, clampZoom((float) Math.min(zoomX, zoomY)));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}

	private static float clampZoom(float zoom) {
		return Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, zoom));
	}
}
