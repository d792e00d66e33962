// Stand-in for Google Play services maps (not served by any registry): the map's gesture and control flags
// (kept, nothing is drawn or touched).
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean compassEnabled = true;
	private boolean allGesturesEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}
}
