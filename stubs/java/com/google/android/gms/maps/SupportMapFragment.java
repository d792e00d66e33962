// Stand-in for Google Play services maps (not served by any registry): a support-library Fragment whose view
// is a plain, empty FrameLayout (no tiles are drawn) and whose getMap() is a live stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		// Never null here, unlike the real getMap.
		if (map == null) {
			map = new GoogleMap(this);
		}
		return map;
	}
}
