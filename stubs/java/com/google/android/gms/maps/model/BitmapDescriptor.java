// Stand-in for Google Play services maps (not served by any registry): a marker image (kept, never drawn). Not in
// the real API, for tests: getBitmap().
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Not in the real API: the image. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
