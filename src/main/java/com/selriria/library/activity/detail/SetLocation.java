/*
 * Lets the user choose a location for the current detail on a map. The camera center is sent to a
 * web service to get an address. When the detail type refers to another record type, nearby
 * records are downloaded and shown either as grouped pushpin markers or as a list. Tapping a
 * marker's info window or a list row opens the record in ViewReport; a "selected" result from it
 * downloads that record, stores it as the copy-from report and finishes the activity. Background
 * threads do the network work and post UI changes with runOnUiThread. Activity results are queued
 * in onActivityResult and handled later in onResume.
 */
package com.selriria.library.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ReportMap;
import com.selriria.library.activity.Settings;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.EditLocation;
import com.selriria.library.utility.ActivityResult;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Inflector;
import com.selriria.library.xml.ReportParser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetLocation extends DetailActivity implements
		EditLocation.EditLocationDialogListener, AlertCancelAccept.AlertCancelAcceptListener,
		LocationListener {
	/**
	 * Tag for every log line written by this activity.
	 */
	private static final String TAG = SetLocation.class.toString();
	/**
	 * Bundle key for a two-element array holding latitude then longitude of the camera target.
	 */
	private static final String CAMERA_TARGET = "CAMERA_TARGET";
	private static final String CAMERA_ZOOM = "CAMERA_ZOOM";

	/**
	 * Padding in pixels kept around the marker bounds when the camera is fitted to them.
	 */
	private static final int PADDING = 20;
	/**
	 * Request code for ViewReport, matched again in onActivityResultPostResume.
	 */
	public static final int SELECT_REPORT = 0;
	Reports reports;
	private LocationManager locationManager;

	/**
	 * Groups of reports lying within 0.00004 degrees of their group's first report on both axes;
	 * built by makeReportGroups and drawn by showCopyFromRecords.
	 */
	List<List<Report>> reportGroups;
	/**
	 * Links each marker to its group, so an info window click can find the reports behind it.
	 */
	private HashMap<Marker, List<Report>> markerMap;
	/**
	 * When non-null, the list and its row clicks use only this group; null means all downloaded
	 * reports.
	 */
	private List<Report> selectedReports;
	/**
	 * Last report opened in ViewReport; read after it returns to know which record to download.
	 */
	private Report selectedReport;

	ArrayAdapter<CharSequence> stateAdapter;

	/**
	 * Non-null while an update thread runs; update() does nothing until the thread sets it back to
	 * null.
	 */
	private Thread addressUpdater = null;

	/**
	 * Point used for the address lookup and the record query; taken from the camera in update() or
	 * from saved state.
	 */
	LatLng latLng;

	/**
	 * Number of markers drawn; the list menu item is visible only when this exceeds 1.
	 */
	private int qtyCopyFromRecords = 0;
	/**
	 * Results queued by onActivityResult, then handled and cleared by onActivityResultPostResume
	 * from onResume.
	 */
	List<ActivityResult> activityResults = new ArrayList<ActivityResult>();

	/**
	 * Note that this may be null if the Google Play services APK is not
	 * available.
	 */
	protected GoogleMap mMap;
	/**
	 * Kept from onCreate so the next onResume runs update() and the download restores the saved
	 * camera once.
	 */
	Bundle savedInstanceState = null;
	/**
	 * Map type last applied; onResume compares it with settings to detect a change.
	 */
	Integer mapType;
	/**
	 * Kept so the list item's title can be read and flipped; the title "List" means the map is
	 * showing, "Map" means the list is.
	 */
	Menu optionsMenu;

	/**
	 * Pending camera move from restored state, applied once by showCopyFromRecords and then
	 * cleared.
	 */
	CameraUpdate cameraUpdate = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.set_location);
		AppOrderApplication app = (AppOrderApplication) this.getApplication();
		// All setup, including storing savedInstanceState, is skipped when wasKilled returns true.
		if (!app.wasKilled(this)) {
			mapType = app.getSettings().getMapType();

			// Do a null check to confirm that we have not already instantiated
			// the map.
			setUpMapIfNeeded();
			this.findViewById(R.id.address).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							editAddr();
						}

					});
			ListView lv = (ListView) this.findViewById(R.id.list);
			// The adapter reads selectedReports and reports directly, so notifyDataSetChanged is
			// enough to refresh rows.
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position indexes the same list the adapter counts: the selected group
					// when one is set, otherwise all reports.
					if (selectedReports != null)
						selectedReport = selectedReports.get(position);
					else
						selectedReport = reports.getReports().get(
								position);
					viewReport(selectedReport);
				}
			});
			this.savedInstanceState = savedInstanceState;
		}
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		// Runs on the download thread; it overwrites latLng, so records are fetched around the
		// saved view rather than the current camera.
		double[] xy = savedInstanceState.getDoubleArray(CAMERA_TARGET);
		float zoom = savedInstanceState.getFloat(CAMERA_ZOOM);
		latLng = new LatLng(xy[0], xy[1]);
		cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saved as {latitude, longitude}; restoreInstanceState reads it back in the same order.
		double[] xy = { mMap.getCameraPosition().target.latitude,
				mMap.getCameraPosition().target.longitude };

		savedInstanceState.putDoubleArray(CAMERA_TARGET, xy);
		savedInstanceState.putFloat(CAMERA_ZOOM, mMap.getCameraPosition().zoom);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Sets up the map if it is possible to do so (i.e., the Google Play
	 * services APK is correctly installed) and the map has not already been
	 * instantiated.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Configures map type, UI settings and the info window click listener.
	 * <p>
	 * This should only be called when we are sure that {@link #mMap} is
	 * not null.
	 */
	protected void setUpMap() {
		// Obtains the map again from the same fragment that setUpMapIfNeeded used.
		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		AppOrderApplication app = (AppOrderApplication) this.getApplication();
		mMap.setMapType(app.getSettings().getGoogleMapType());
		mMap.setMyLocationEnabled(true);
		UiSettings settings = mMap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setAllGesturesEnabled(true);
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				Log.d(TAG, marker.getId());
				// A group of one opens its report directly; a larger group shows the list filtered
				// to that group.
				selectedReports = markerMap.get(marker);
				if (reports != null && selectedReports.size() != 0) {
					if (selectedReports.size() == 1) {
						Report report = selectedReports.get(0);
						Log.d(TAG, report.getCounter());
						selectedReport = report;
						// Cleared so that a list shown later falls back to all reports.
						selectedReports = null;
						viewReport(report);
					} else {
						showList();
					}
				}
			}

		});
	}

	private void viewReport(Report report) {
		Intent intent = new Intent(this, ViewReport.class);
		intent.putExtra("reportId", report.getId());
		intent.putExtra("reportTypeId", report.getReportType());
		intent.putExtra("SELECT_REPORT", "true");
		// The result comes back under SELECT_REPORT and is queued until the next onResume.
		startActivityForResult(intent, SELECT_REPORT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppOrderApplication app = (AppOrderApplication) this.getApplication();
		// Queued results are handled before the map and location checks below.
		onActivityResultPostResume();
		// The map type is reapplied only if settings changed while the activity was away.
		if (!app.getSettings().getMapType().equals(mapType)) {
			mapType = app.getSettings().getMapType();
			mMap.setMapType(app.getSettings().getGoogleMapType());
		}
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// With GPS on and no saved value in the detail, one network fix is requested; with GPS off
		// a dialog offers the location settings screen.
		if (gpsEnabled) {
			String locationVal = core.getDetail().getValue();
			if (locationVal == null || locationVal.trim().equals("")) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Minimum interval 400 ms and minimum distance 1000 m between updates.
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 400, 1000, this);
			}
		} else {
			DialogUtility.showAlertCancelAccept(this,
					"Improve location accuracy",
					"Turn on GPS and mobile network location", "Settings", 1);
		}
		// After recreation, the address and records are fetched again automatically.
		if (savedInstanceState != null) {
			update();
		}
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		MenuItem mi = menu.findItem(R.id.list);
		if (mi != null) {
			mi.setVisible(qtyCopyFromRecords > 1);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.set_location, menu);
		// The core may add its own items to the same menu.
		core.onCreateOptionsMenu(menu);
		optionsMenu = menu;
		return true;
	}

	private void showList() {
		findViewById(R.id.map_layout).setVisibility(View.GONE);
		findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		// This title change switches the mode flag that the back and home handlers read.
		optionsMenu.findItem(R.id.list).setTitle("Map");
	}

	private void showMap() {
		findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.list_layout).setVisibility(View.GONE);
		optionsMenu.findItem(R.id.list).setTitle("List");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.update) {
			update();
		} else if (id == R.id.editAddr) {
			editAddr();
		} else if (id == R.id.list) {
			// Going to the list clears any group filter, so all reports are shown.
			if (item.getTitle().equals("List")) {
				selectedReports = null;
				showList();
			} else {
				showMap();
			}
		} else if (id == R.id.settings) {
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
		} else if (id == android.R.id.home) {
			// From the map, home closes the activity; from the list, it returns to the map, as
			// back does.
			if (optionsMenu.findItem(R.id.list).getTitle().equals("List"))
				this.finish();
			else 
				showMap();
		} else {
			handled = core.onOptionsItemSelected(item);
		}
		return handled;

	}

	@Override
	public void onBackPressed() {
		if (optionsMenu.findItem(R.id.list).getTitle().equals("List"))
			this.finish();
		else 
			showMap();
	}
	private void editAddr() {
		// The dialog's callbacks setLocation and setAddress come back into this activity.
		DialogUtility.showEditLocationDialog(this, stateAdapter, core);
	}

	private void update() {
		// Calls are ignored while a previous update thread is still running.
		if (addressUpdater == null) {
			// The visible map center is the point that is looked up.
			latLng = mMap.getCameraPosition().target;
			findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			Toast toast = Toast.makeText(
					this,
					String.format("Updating.. \r\n\r\n%s", this.getResources()
							.getString(R.string.location_instructions)),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			addressUpdater = new Thread() {
				@Override
				public void run() {
					String copyFrom = core.getDetail().getDetailType()
							.getRefersTo();
					if (copyFrom != null) {
						// Records are downloaded first, on this same thread, and the address
						// lookup follows.
						downloadCopyFromRecords();
					}
					final String newAddress = ((Location) core.getDetail())
							.getAddressFromWebService(SetLocation.this,
									latLng.latitude, latLng.longitude);
					// Cleared before the UI posts, so a new update can start right away.
					addressUpdater = null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null or "unknown,," result opens the address editor for manual
							// entry.
							if (newAddress != null
									&& !newAddress.trim()
											.equals("unknown,,")) {
								setAddress(newAddress);
							} else {
								editAddr();
							}
						}

					});
					// The spinner is hidden in a second post, after the address has been handled.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SetLocation.this.findViewById(R.id.spinner)
									.setVisibility(View.GONE);
						}

					});
				}
			};
			addressUpdater.start();
		}
	}

	@Override
	public void setLocation(LatLng location) {
		GoogleMap mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		// Moves the camera to the point and keeps the current zoom.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(location);
		mMap.animateCamera(cameraUpdate);
	}

	@Override
	public void setAddress(String address) {
		((TextView) findViewById(R.id.address)).setText(address);
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		animateToLocation(location);
		// Updates stop after the first fix, so the camera is centered only once.
		locationManager.removeUpdates(this);
	}

	private void animateToLocation(android.location.Location location) {
		// Street-level zoom 17 around the reported fix.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
				new LatLng(location.getLatitude(), location.getLongitude()), 17);
		mMap.animateCamera(cameraUpdate);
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

	@Override
	public void onCancelAlertCancelAccept(int id) {
	}

	@Override
	public void onAcceptAlertCancelAccept(int id) {
		Intent intent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// Count is the selected group's size, else all reports, else 0 before any download.
			return selectedReports != null ? selectedReports.size()
					: reports == null ? 0 : reports.getReports().size();
		}

		@Override
		public Object getItem(int i) {
			return selectedReports != null ? selectedReports.get(i)
					: reports == null ? null : reports.getReports().get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Log.i(TAG, "calling getView");
			if (view == null) {
				Log.i(TAG, "view null");
			}
			// A new row is inflated on every call; the recycled view is not reused.
			View row = View
					.inflate(SetLocation.this, R.layout.report_row2, null);
			if (reports != null || selectedReports != null) {
				Report r = (Report) getItem(i);
				if (r != null) {
					ImageView iv = (ImageView) row
							.findViewById(R.id.thumbnail);
					// The thumbnail stays hidden unless the report has a main photo, which is
					// fetched at size 90.
					iv.setVisibility(View.GONE);
					if (r.hasMainPhoto()) {
						AppOrderApplication app = (AppOrderApplication) getApplication();
						app.getDrawableManager().fetchDrawableOnThread(
								r.getMainPhotoUrl(SetLocation.this, 90), iv);
						iv.setVisibility(View.VISIBLE);
					}
					setText(row, R.id.name, r.getCounter());
					setText(row, R.id.type, r.getType());
					// The address is shown only when it differs from the counter; otherwise the
					// field keeps its layout default.
					if (r.getAddress() != null && !r.getCounter().equals(r.getAddress())) {
						setText(row, R.id.address, r.getAddress());
					}
					setText(row, R.id.detail1, r.getDetail1());
					setText(row, R.id.detail2, r.getDetail2());
					setText(row, R.id.detail3, r.getDetail3());
					setText(row, R.id.detail4, r.getDetail4());
				}
			}
			return row;
		}

		// Null text makes the field INVISIBLE, so it still takes space, rather than GONE.
		private void setText(View v, int id, String text) {
			TextView tv = (TextView) v.findViewById(id);
			if (text == null) {
				tv.setVisibility(View.INVISIBLE);
			} else {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
		}
	};

	private void downloadCopyFromRecords() {
		Log.i(TAG, "new copyFrom download");
		// The saved camera is restored once, before the query, and the bundle is then dropped.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
			savedInstanceState = null;
		}
		String copyFrom = this.core.getDetail().getDetailType().getRefersTo();
		// Blocking network call; a null result is reported as "No connectivity".
		reports = new ReportParser().getRecordsFromServer(this, copyFrom,
				latLng);
		if (reports != null) {
			makeReportGroups();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (reports == null) {
					Toast.makeText(SetLocation.this, "No connectivity", Toast.LENGTH_SHORT).show();
				} else {
					showCopyFromRecords();
				}
			}
		});
	}

	/**
	 * Each report is compared only with the first report of the latest group, so only consecutive
	 * close reports merge: A, B near A, C far, D near A gives [A,B], [C], [D].
	 */
	private void makeReportGroups() {
		reportGroups = new ArrayList<List<Report>>();
		List<Report> reportGroup = null;
		for (Report report : reports.getReports()) {
			try {
				// Coordinates that fail to parse throw and are logged; a latitude or longitude of
				// exactly 0 is skipped.
				Double lat = Double.parseDouble(report.getLatitude());
				Double lon = Double.parseDouble(report.getLongitude());
				if (lat == 0 || lon == 0)
					continue;
				if (reportGroup != null && reallyClose(report, reportGroup.get(0))) {
					reportGroup.add(report);
				} else {
					reportGroup = new ArrayList<Report>();
					reportGroup.add(report);
					reportGroups.add(reportGroup);
				}
			} catch (Exception e) {
				Log.e(TAG,
						String.format("%s has bad coordinates",
								report.getCounter()));
			}
		}
		Log.i(TAG, "Report Group Size: " + reportGroups.size());
	}

	private boolean reallyClose(Report r1, Report r2) {
		// Each axis is checked on its own: latitudes 45.00001 and 45.00004 differ by 0.00003,
		// which is under 0.00004, so they count as close.
		Double CLOSE = 0.00004D;
		Double lat1 = Double.parseDouble(r1.getLatitude());
		Double lon1 = Double.parseDouble(r1.getLongitude());
		Double lat2 = Double.parseDouble(r2.getLatitude());
		Double lon2 = Double.parseDouble(r2.getLongitude());
		Double latDif = Math.abs(lat1 - lat2);
		Double lonDif = Math.abs(lon1 - lon2);
		return latDif < CLOSE && lonDif < CLOSE;
	}

	private void showCopyFromRecords() {
		// Earlier markers are removed, so each download redraws the full set.
		mMap.clear();
		markerMap = new HashMap<Marker, List<Report>>();
		qtyCopyFromRecords = 0;
		int qtyInBounds = 0;
		// The visible region before any camera move, used to check whether any marker is already
		// on screen.
		LatLngBounds currentBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
		LatLngBounds.Builder bld = new LatLngBounds.Builder();
		for (List<Report> reportGroup : reportGroups) {
			Report report = reportGroup.get(0);
			Double lat = Double.parseDouble(report.getLatitude());
			Double lon = Double.parseDouble(report.getLongitude());
			LatLng ll = new LatLng(lat, lon);
			if (currentBounds.contains(ll)) {
				qtyInBounds += 1;
			}
			Drawable icon = getResources().getDrawable(R.drawable.grn_pushpin);
			BitmapDescriptor bd = ReportMap.scaledBitmapDescriptor(this, icon);

			String title = report.getAddress();
			// A group is titled with its count and plural report name, e.g. "3 Inspections"; a
			// single report uses its address.
			if (reportGroup.size() > 1) {
				AppOrderApplication app = (AppOrderApplication) this
						.getApplication();
				String reportType = app.getReportType(report.getReportType(),
						this).getReportName();
				reportType = Inflector.getInstance().pluralize(reportType);
				title = String.format("%d %s", reportGroup.size(), reportType);
			}
			Marker marker = mMap.addMarker(new MarkerOptions().position(ll)
					.icon(bd).title(title));
			markerMap.put(marker, reportGroup);
			bld.include(ll);
			qtyCopyFromRecords += 1;
		}
		// A restored camera takes priority; otherwise the view is fitted to all markers only when
		// none of them is visible.
		if (cameraUpdate != null) {
			mMap.moveCamera(cameraUpdate);
			cameraUpdate = null;
		} else if (qtyCopyFromRecords > 0 && qtyInBounds == 0)
			adjustView(bld);
		// The menu is rebuilt so onPreparePanel can show the list item.
		if (qtyCopyFromRecords > 1) {
			this.invalidateOptionsMenu();
		}
	}

	private void adjustView(LatLngBounds.Builder bld) {
		// Called only when at least one marker was included, so the builder has a point.
		final LatLngBounds bounds = bld.build();
		try {
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
		} catch (Exception e) {
			// Map not laid out yet; retry on the first camera change
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition arg0) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
							PADDING));
					// The listener removes itself after one retry.
					mMap.setOnCameraChangeListener(null);
				}

			});
		}

	}

	/**
	 * Shows an alert while the record is fetched on a background thread.
	 */
	public void downloadCopyFromRecord(final String id, String name) {
		DialogUtility.showAlertCancel(this,
				String.format("Getting '%s'...", name));
		Thread thread = new Thread() {

			@Override
			public void run() {
				String rt = core.getDetail().getDetailType().getRefersTo();
				String dt = core.getDetail().getDetailType().getId().toString();
				Report record = new ReportParser().getCopyFromRecordFromServer(
						SetLocation.this, rt, dt, id);
				// Nothing further happens if this thread was interrupted.
				if (!this.isInterrupted()) {
					SetLocation.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							DialogUtility.hideAlertCancel(SetLocation.this);
						}

					});
					if (record == null) {
						SetLocation.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(SetLocation.this,
										"Connectivity issue.", Toast.LENGTH_SHORT).show();
							}

						});
					} else {
						AppOrderApplication app = (AppOrderApplication) SetLocation.this
								.getApplication();
						Location location = (Location) SetLocation.this.core
								.getDetail();
						// Stores selectedReport's id, which is the same as id when called from
						// onActivityResultPostResume.
						location.setCopyFrom(selectedReport.getId());
						app.getWorkingReportType().setCopyFromReport(record);
						// The activity closes once the copy-from report is set on the working
						// report type.
						SetLocation.this.finish();
					}
				}
			}

		};
		thread.start();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are queued here and handled in onResume, through onActivityResultPostResume.
		activityResults.add(new ActivityResult(requestCode, resultCode, data));
	}

	public void onActivityResultPostResume() {
		for (ActivityResult ar : activityResults) {
			if (ar.resultCode == RESULT_OK) {
				switch (ar.requestCode) {
				case SELECT_REPORT:
					// Only the "selected" code triggers a download of the report last opened.
					if (ar.data.getStringExtra("code").equals("selected")) {
						downloadCopyFromRecord(selectedReport.getId(),
								selectedReport.getCounter());
					}
					break;
				}
			}
		}
		// The list is replaced so the same results are not handled twice.
		activityResults = new ArrayList<ActivityResult>();
	}

}
