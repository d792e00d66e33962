/*
 * Lets the user set a detail's coordinates by moving a map. Every camera change writes the map
 * centre's latitude and longitude into two labels and stores them on the detail as
 * "latitude,longitude". onResume reads that same form back and moves the camera there. The
 * my-location button moves it to the application's last known fix. The map type comes from the app
 * settings.
 */
package com.selriria.library.activity.detail;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SetCoordinates extends DetailActivity {
	private static final String TAG = SetCoordinates.class.toString();

	private GoogleMap mMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.set_coordinates);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			mMap.setMapType(app.getSettings().getGoogleMapType());
			mMap.setMyLocationEnabled(true);
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					((TextView) findViewById(R.id.lat)).setText("" + position.target.latitude);
					((TextView) findViewById(R.id.lon)).setText("" + position.target.longitude);
					// The stored value has the form "51.5,-0.12", which is the form that onResume
					// splits on the comma.
					core.getDetail().setValue(position.target.latitude + "," + position.target.longitude);
				}
			});
			findViewById(R.id.myLocation).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Location l = ((AppOrderApplication) getApplication()).getLocation();
					if (l == null) {
						// There is no fix until the application has received a location, so the
						// camera stays where it is.
						Toast.makeText(SetCoordinates.this, "Current location not known yet.", Toast.LENGTH_SHORT).show();
					} else {
						moveTo(l.getLatitude(), l.getLongitude());
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The value is only read when getValue(this) returns true. It must hold two
		// comma-separated numbers, or parseDouble throws.
		if (core.getDetail().getValue(this)) {
			String[] coordinates = core.getDetail().getValue().split(",");
			moveTo(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
		}
	}

	private void moveTo(double latitude, double longitude) {
		Log.d(TAG, "moveTo " + latitude + "," + longitude);
		// The camera moves with animation to the point at zoom level 17.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17));
	}
}
