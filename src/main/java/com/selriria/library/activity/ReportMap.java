/*
 * Shows the reports of the app's working report type as pins on a Google map and, for a tapped
 * group of pins, as a list that replaces the map. `onResume` calls `setUpMapIfNeeded`, which gets
 * the map once, wires the click and camera listeners, and then calls `search` or `update(true)`.
 * `update` clears the map, rebuilds `reportGroups`, places markers through `addPins` or `addPins2`
 * into the marker maps, and fits the camera to the pins. Marker clicks store the tapped group in
 * `selectedReports`, which the adapter shows in place of `reportList`. Opening a row starts
 * `ViewReport` for a result, and `RESULT_OK` drops that report from the group. Menu items fetch
 * further pages on a background thread and append them to the app's report list on the UI thread.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Inflector;
import com.selriria.library.xml.ReportParser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the accept/cancel dialog listener so that accepting the no-connectivity dialog reruns
 * `getMoreTask` with the last requested amount.
 */
public class ReportMap extends ReportListCore implements AlertCancelAccept.AlertCancelAcceptListener {
    private static final String TAG = ReportMap.class.toString();
    /**
     * Stays null until `setUpMapIfNeeded` obtains it from the map fragment; `update`, `adjustView`
     * and the menu and save handlers dereference it directly, so they rely on `onResume` having
     * obtained it first.
     */
    private GoogleMap mMap;
    
    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    /**
     * `selectedReports` holds the report group of the last tapped marker; while it is non-null the
     * adapter, the row click handler and `onActivityResult` work on it instead of `reportList`.
     */
    private List<Report> selectedReports, updateReports;
	private Report selectedReport;
	/**
	 * Set by the fetch menu items so the next `update` keeps the camera where the user left it;
	 * `update` resets it at its end.
	 */
	private  boolean refresh = false;
	private static final int PADDING = 50;
	/**
	 * Holds "List" while the map is visible, where Back finishes the activity, and "Map" while the
	 * list is visible, where Back returns to the map.
	 */
	private String mapMode = "List";
    public static final int SELECT_REPORT=0;
    /**
     * Kept from `onCreate` so that the first `update` after recreation restores the saved camera
     * instead of fitting the pins; `update` clears it after one use.
     */
    Bundle savedInstanceState = null;
    private static final String CAMERA_TARGET = "CAMERA_TARGET";
    private static final String CAMERA_ZOOM = "CAMERA_ZOOM";
    /**
     * The page size of the last fetch, reused by the connectivity retry in
     * `onAcceptAlertCancelAccept`.
     */
    private int getMoreAmt;
    /**
     * Both maps are replaced on every `update`, so markers from an earlier draw no longer resolve;
     * `markerMap` is filled only by `addPins`, while the click handlers read `markerMapGroup`.
     */
    private HashMap<Marker, Report>markerMap;
    private HashMap<Marker, List<Report> >markerMapGroup;
    /**
     * The map type setting seen at creation; `onResume` compares it with the current setting to
     * detect a change made in `Settings`.
     */
    Integer mapType;
    Menu optionsMenu;
    /**
     * Counts the pins placed by `addPins2`; `onPreparePanel` shows the `report_list` menu item
     * only when it exceeds one.
     */
    private int qtyReports = 0;
    private boolean showingDialog = false;
    /**
     * Built by `makeReportGroups`; each inner list is a run of consecutive reports at nearly the
     * same position and becomes one marker in `addPins2`.
     */
    List<List<Report>>reportGroups;
    Reports reportList;
    private static final int DIALOG_NO_CONNECTIVITY = 7;
    

    /**
     * Uses the id `DIALOG_NO_CONNECTIVITY`, which `onAcceptAlertCancelAccept` matches to retry the
     * last fetch.
     */
    protected void showNoConnectivityDialog() {
		showingDialog = true;
        DialogUtility.showAlertCancelAccept(this, "No Connectivity", "Unable to communicate with the internet.", "Retry", DIALOG_NO_CONNECTIVITY);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication)getApplication();
        // When the application reports it was killed, the method returns before any layout,
        // listener or adapter is set up.
        if (app.wasKilled(this)) {
            return;
        }
        mapType = app.getSettings().getMapType();
        setContentView(R.layout.report_map);
        fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());
        app.setReturnHere(ReportMap.class);
        // The sliding menu is created only when the home screen setting selects this map, value 2
        // in `isHomeScreen`.
        if (isHomeScreen(app)) {
            slidingMenu = new SlidingMenu(this);
        }
        
        onCreateCommon(savedInstanceState);
        
        ListView lv = (ListView)findViewById(R.id.report_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
	            // The position indexes the same list the adapter is showing, `selectedReports`
	            // first and otherwise `reportList`, so the clicked row and the chosen report
	            // match.
	            if (selectedReports != null){
	                selectedReport=selectedReports.get(position);
	            }
	            else {
	            selectedReport=reportList.getReports().get(position);
	            }
	            // A string resource parsed as a boolean picks editing over viewing; both start
	            // `ViewReport` with request code `SELECT_REPORT`, so the result comes back to
	            // `onActivityResult`.
	            if (Boolean.parseBoolean(getApplication().getResources().getString(R.string.report_map_straight_to_edit))) {
	                editReport(selectedReport);
	                adapter.notifyDataSetChanged();
                } else {
	            viewReport(selectedReport);
                }
			}
		});


	      // Null on a first start; when non-null, it is consumed by the first `update`.
	      this.savedInstanceState = savedInstanceState;
    }

   
    /**
     * Passes the flags as the strings "false" and "true" rather than booleans, so the receiving
     * activity must read them as strings.
     */
    private void viewReport(Report report) {
        Intent intent = new Intent(this, ViewReport.class);
        intent.putExtra("reportId", report.getId());
        intent.putExtra("reportTypeId", report.getReportType());
        intent.putExtra("SELECT_REPORT", "false");
        intent.putExtra("EDIT_REPORT", "true" );
		startActivityForResult(intent, SELECT_REPORT );

    }

    /**
     * Same as `viewReport` except that the `SELECT_REPORT` extra is not set.
     */
    private void editReport(Report report) {
        Intent intent = new Intent(this, ViewReport.class);
        intent.putExtra("reportTypeId", report.getReportType());
        intent.putExtra("reportId", report.getId());
        intent.putExtra("EDIT_REPORT", "true" );

		startActivityForResult(intent, SELECT_REPORT );
    }


    /**
     * Expects the bundle written by `onSaveInstanceState`: a two-element array of latitude then
     * longitude, and a float zoom; it moves `mMap` without animation.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        double xy[] = savedInstanceState.getDoubleArray(CAMERA_TARGET);
        float zoom = savedInstanceState.getFloat(CAMERA_ZOOM);
        
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(xy[0], xy[1]), zoom);
        mMap.moveCamera(cameraUpdate);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the camera target as {latitude, longitude} plus the zoom, the layout
        // `restoreInstanceState` reads back.
        double xy[] = {mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude };
        savedInstanceState.putDoubleArray(CAMERA_TARGET, xy);
        savedInstanceState.putFloat(CAMERA_ZOOM, mMap.getCameraPosition().zoom);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    protected boolean isHomeScreen(AppOrderApplication app) {
        return app.getSettings().getHomeScreen()==2;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.field_officer_map, menu);
        optionsMenu = menu;
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
        int itemId = item.getItemId();
    	// Records the current camera centre as the app's manual location before calling `search`,
    	// and shows the spinner that `update` hides.
    	if (itemId == R.id.refresh) {
            refresh = true;
            AppOrderApplication app = (AppOrderApplication)getApplication();
            app.setManualLocation(mMap.getCameraPosition().target);
            findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            search();
		} else if (itemId == R.id.more) {
            refresh = true;
            findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            getMoreTask(10);
		} else if (itemId == R.id.more100) {
            refresh = true;
            findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            getMoreTask(100);
        } else if (itemId == R.id.more1000) {
            new AlertDialog.Builder(this)
            .setTitle("Next 1000")
            .setMessage("This could take several minutes, continue?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                        refresh = true;
                        findViewById(R.id.spinner).setVisibility(View.VISIBLE);
                        getMoreTask(1000);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { 
                        }
                    }).show();
           	
        } else if (itemId == R.id.pins) {
            update();
        } else if (itemId == R.id.pinsPlus) {
            update(true);
        } else if (itemId == R.id.settings) {
            Intent intent = new Intent(this, Settings.class);
    		startActivity(intent);
    	} else {
            handled = super.onOptionsItemSelected(item); 
        }
    	return handled;
    }
    
    @Override
    public void onBackPressed() {
        if (mapMode.equals("List")) {
            finish();
        } else {
            showMap();
        }
    }
    
    /**
     * Runs on a new thread. When the working report list is null, or when downloaded is at least
     * the server total, it only hides the spinner on the UI thread. Otherwise it requests `qty`
     * reports starting at offset `downloaded` with the list's search text. For example, with a
     * total of 57, 40 downloaded and a `qty` of 10, it asks for 10 reports from offset 40.
     */
    private void getMoreTask(final int qty){
        Log.i(TAG, "Calling getMoreTask");
    	// Stored before the thread starts so a retry from the connectivity dialog can reuse the
    	// same amount.
    	this.getMoreAmt = qty;
    	
    	Thread t =  new Thread() {
		    @Override
		    public void run() {
		    	AppOrderApplication app = (AppOrderApplication)getApplication();
		    	if(app.getWorkingReportType(reportTypeId).getReports() ==null){
                    Log.i(TAG, "app.getWorkingReportType().getReports() == null");
		    		runOnUiThread(new Runnable() {
		    		    @Override
		    		    public void run() {
		    		        findViewById(R.id.spinner).setVisibility(View.GONE);
		    		    }
		    		});
		    	} else{
		    		final Long total = app.getWorkingReportType(reportTypeId).getReports().getQty();
		    		final Long downloaded = (long)app.getWorkingReportType(reportTypeId).getReports().getReports().size();
                    // `total` is the count the server reported for the search, and `downloaded` is
                    // how many reports are held locally.
                    if (downloaded >= total) {
                        Log.i(TAG, String.format("%d >= %d", downloaded, total));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (findViewById(R.id.spinner)!=null)findViewById(R.id.spinner).setVisibility(View.GONE);
                            }
                        });
                    } else {
                        String userid = app.getStartupData().getUser();
                        final Reports moreReports = new ReportParser().getReportsFromServer(ReportMap.this, app, userid, "" + app.getReportType().getId(), downloaded, app.getWorkingReportType(reportTypeId).getReports().getSearchText(), parentId, null, null, qty);
                        Log.i(TAG,"moreReports: " + moreReports);
                        if (moreReports != null) {
                            // The list reference is taken on the worker thread, but the list is
                            // mutated only inside `runOnUiThread`, so the list the adapter reads
                            // changes on the UI thread.
                            final List<Report> reports = app.getWorkingReportType(reportTypeId).getReports().getReports();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // `reportList` is pointed at just the fetched page; the next
                                    // `update` replaces it with the whole working list.
                                    reportList = moreReports;
                                    if (downloaded < total) {
                                        for (Report report : moreReports.getReports()) {
                                            reports.add(report);
                                        }
                                    }
                                }
                            });

                            // The broadcast action is the package name directly followed by
                            // `INTENT_REPORT_LIST_UPDATED`, with no separator, so receivers must
                            // register for exactly that string.
                            Intent intent = new Intent();
                            intent.setAction(getPackageName() + "INTENT_REPORT_LIST_UPDATED");
                            sendBroadcast(intent);
                        }
                    }

		    	}
            }
		};
		
		t.start();
    }
    
	@Override
	protected void update() {
		// The base class's `update` entry point, which does not force the device location into the
		// camera bounds.
		update(false);
	}
	
	private void changeMyLocationEnabled() {
	    update();
	}


	/**
	 * Each call clears every marker and both marker maps, reloads `reportList`, regroups, and
	 * redraws. The camera is then either restored once from saved state or, when no fetch is in
	 * progress and at least one point exists, fitted to the bounds. For example, with no placed
	 * pins and a known device location, the bounds hold only that location, `cnt` becomes 1, and
	 * the camera centres there.
	 */
	private void update(boolean myLocation) {
	    Log.i(TAG, "Calling update");
	    mMap.clear();
	    mMap.setMyLocationEnabled(true);
        markerMap = new HashMap<Marker, Report>();
        markerMapGroup = new HashMap<Marker, List<Report> >();
	    
	    AppOrderApplication app = (AppOrderApplication)getApplication();

	    LatLngBounds.Builder bld = new LatLngBounds.Builder(); // a bounds builder
	    int cnt = 0;
	      // With no working report type or no reports, `cnt` stays 0, which produces the "No
	      // records." toast below.
	      if (app.getWorkingReportType(reportTypeId) != null && app.getWorkingReportType(reportTypeId).getReports() != null) {
	    	    reportList = app.getWorkingReportType().getReports();
	            // Groups are built even when `addPins` is used, although only `addPins2` reads
	            // them.
	            makeReportGroups();

            Log.i(TAG, "We have reports");
            // A boolean string resource chooses grouped markers (`addPins2`) over one marker per
            // report (`addPins`).
            if (Boolean.parseBoolean(getApplication().getResources().getString(R.string.report_map_show_multiple_work_orders_in_list))) {

                cnt = addPins2(app, bld);
            } else {
                cnt = addPins(app, bld);
            }
	      }
	    
	    if (cnt == 0) {
	      Toast.makeText(this, "No records.", Toast.LENGTH_SHORT).show();
	    } 
	    
	    // `getMyLocation` is null before the first fix, in which case the bounds and `cnt` stay
	    // unchanged.
	    if (myLocation || cnt == 0) { // include the user's own location in the bounds
	      if (mMap.getMyLocation() != null) {
		      bld.include(new com.google.android.gms.maps.model.LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()));
		      ++cnt;
	      }
	    }
	    resultsMsg();
	    
	    // Restores the saved camera once and then clears it, so later updates fit the pins again.
	    if (savedInstanceState != null) {
	        restoreInstanceState(this.savedInstanceState);
	        this.savedInstanceState = null; 
	    }
	    else if (!refresh && cnt > 0) {
            adjustView(bld);
	    }
	    refresh = false;
        findViewById(R.id.spinner).setVisibility(View.GONE);

	}
	

    /**
     * `newLatLngBounds` with padding throws when the map has not been laid out yet. In that case
     * the same move is retried on the next camera change, and the listener then removes itself.
     * Callers only pass a builder that holds at least one point, since `build` throws on an empty
     * one.
     */
    private void adjustView(final LatLngBounds.Builder bld) {
        final LatLngBounds bounds = bld.build();
        try {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
        } catch (Exception e) {
            // map not laid out yet; move once the camera reports a change
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
                    mMap.setOnCameraChangeListener(null);
                }
            });
        } 
    }

    /**
     * Places one marker per report whose latitude and longitude are both non-zero and parse as
     * numbers. Each marker is also stored with a one-item group so the click handlers treat it
     * like any group. A report with a null or non-numeric coordinate is logged and skipped.
     */
    private int addPins(AppOrderApplication app, LatLngBounds.Builder bld) {
        
        int cnt = 0;
        for (Report report : app.getWorkingReportType(reportTypeId).getReports().getReports()) {
            try {
                Double lat = Double.parseDouble(report.getLatitude());
                Double lon = Double.parseDouble(report.getLongitude());
                if (lat != 0 && lon != 0) {
                    LatLng ll = new LatLng(lat, lon);
                    Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(ll)
                    .icon(getIcon(report))
                    .title(report.getCounter() + " " + report.getDetail4())
                    .snippet(report.getAddress()));
                    markerMap.put(marker, report);
                    List<Report> reportGroup = new ArrayList<Report>();
                    reportGroup.add(report);
                    markerMapGroup.put(marker, reportGroup);
                    bld.include(ll);
                    ++cnt;
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("%s has bad coordinates", report.getCounter()));
            }
        }
        return cnt;
    }

    /**
     * A pending camera move; `addPins2` applies it at the first placed pin and clears it.
     */
    CameraUpdate cameraUpdate = null;

    /**
     * Places one marker per group at the position of its first report. After each pin, it either
     * applies a pending `cameraUpdate` or, while no pin so far lies in the region visible at the
     * start, refits the camera to the bounds gathered so far. For example, if none of the first
     * three pins is on screen, the camera is refitted after each of them with the growing bounds.
     */
    private int addPins2(AppOrderApplication app, LatLngBounds.Builder bld) {

        int cnt = 0;
        qtyReports = 0;
        int qtyInBounds = 0;
        // Read once before the loop, so camera moves made during the loop do not change which pins
        // count as in bounds.
        LatLngBounds currentBounds = mMap.getProjection().getVisibleRegion().latLngBounds;


        for (List<Report> reportGroup : reportGroups) {
            try {
                Report report = reportGroup.get(0);
                Double lat = Double.parseDouble(report.getLatitude());
                Double lon = Double.parseDouble(report.getLongitude());
                if (lat != 0 && lon != 0) {
                    LatLng ll = new LatLng(lat, lon);
                    if (currentBounds.contains(ll)) qtyInBounds++;
                    String title = report.getCounter();
                    if (reportGroup.size() > 1) {
                        String reportType = app.getReportType(report.getReportType(), this).getReportName();
                        reportType = Inflector.getInstance().pluralize(reportType);
                        title = String.format("%d %s", reportGroup.size(), reportType);
                    }
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(ll)
                            .icon(getIcon(report))
                            .title(report.getCounter()+ " - " + report.getDetail4())
                            .snippet(report.getAddress()
                            ));
                    markerMapGroup.put(marker, reportGroup);
                    // Only pins placed while `cnt` is 0 through 10, the first eleven, shape the
                    // camera bounds; later pins are drawn but may lie off screen.
                    if (cnt <= 10) {
                        bld.include(ll);
                    }
                    ++cnt;
                    qtyReports++;
                    if (cameraUpdate != null) {
                        mMap.moveCamera(cameraUpdate);
                        cameraUpdate = null;
                    } else if (qtyReports > 0 && qtyInBounds == 0) {
                        adjustView(bld);
                    }
                    // Invalidating the menu re-runs `onPreparePanel`, which shows the
                    // `report_list` item once more than one pin exists.
                    if (qtyReports > 1) invalidateOptionsMenu();
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("%s has bad coordinates", reportGroup.get(0).getCounter()));
            }
        }
        Log.i(TAG, "addPins2");
        return cnt;
    }

    /**
     * Walks the reports in list order and compares each with the first report of the current
     * group, so only consecutive reports merge. For example, A, B near A, C far away, and D near A
     * give [A,B], [C], [D]. Reports with zero or unparsable coordinates are skipped without
     * closing the current group.
     */
    private void makeReportGroups() {
        Log.i(TAG, "Make Report Groups");
        reportGroups = new ArrayList<List<Report>>();
        List<Report> reportGroup = null;
        Log.i(TAG, " ReportList:" + reportList);
        AppOrderApplication app = (AppOrderApplication)getApplication();

        for (Report report : app.getWorkingReportType(reportTypeId).getReports().getReports()) {
            try {
                Double lat = Double.parseDouble(report.getLatitude());
                Double lon = Double.parseDouble(report.getLongitude());


                if (lat != 0 && lon != 0) {
                    if (reportGroup == null || !reallyClose(report, reportGroup.get(0))) {
                        reportGroup = new ArrayList<Report>();
                        reportGroup.add(report);
                        reportGroups.add(reportGroup);
                    } else {
                        reportGroup.add(report);
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, String.format("%s has bad coordinates", report.getCounter()));
            }
        }
        Log.i(TAG, "ReportGroup size: " + reportGroups.size());
    }

    /**
     * Uses a square test in degrees, not a distance: both differences must be below 0.00004. For
     * example, latitudes 45.00001 and 45.00004 differ by 0.00003, which counts as close. Both
     * reports' coordinates have already parsed in `makeReportGroups` before this is called.
     */
    private boolean reallyClose(Report r1, Report r2) {
        final Double CLOSE = 0.040/1000;
        Double lat1 = Double.parseDouble(r1.getLatitude());
        Double lon1 = Double.parseDouble(r1.getLongitude());
        Double lat2 = Double.parseDouble(r2.getLatitude());
        Double lon2 = Double.parseDouble(r2.getLongitude());
        Double latDif = Math.abs(lat1 - lat2);
        Double lonDif = Math.abs(lon1 - lon2);
        return latDif < CLOSE && lonDif < CLOSE;
    }

    /**
     * Falls back to the green pushpin when no status icon exists for the report.
     */
    private BitmapDescriptor getIcon(Report report) {
        Drawable icon = FieldOfficerCore.getStatusIcon(this, report);
        if (icon ==  null) icon = getResources().getDrawable(R.drawable.grn_pushpin);
	    return scaledBitmapDescriptor(this,icon);   
         
	}

    /**
     * A `BitmapDrawable`'s bitmap is used at its own size; any other drawable is drawn at its
     * intrinsic size and then scaled to 32 dp high, keeping its aspect ratio. For example, at
     * density 2.0 the height is 64 pixels, and a 48×96 drawable becomes 64/96×48+0.5 = 32 pixels
     * wide.
     */
    public static BitmapDescriptor scaledBitmapDescriptor(Activity activity, Drawable drawable) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        int desiredHeight = (int) (32 * scale + 0.5f);
        Bitmap scaledBitmap;

        if (drawable instanceof BitmapDrawable) {
            scaledBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                    .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas  = new Canvas(bitmap); 
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            int desiredWidth = (int) ((float) desiredHeight/bitmap.getHeight() * bitmap.getWidth() + 0.5f );
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);
        }

        return BitmapDescriptorFactory.fromBitmap(scaledBitmap);
    }

    /**
     * Runs on every `onResume`, but the wiring happens only on the first call that gets a non-null
     * map; if the fragment returns no map, the next resume tries again. It ends with the first
     * load: `search` when no reports are held yet, otherwise `update(true)`.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.report_map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                mMap = ((SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.report_map)).getMap();
                mMap.setMyLocationEnabled(true);
                // The marker click listener is installed only when the straight-to-edit flag is
                // true; otherwise the default marker behaviour applies and the info-window
                // listener below handles selection.
                if (Boolean.parseBoolean(getApplication().getResources().getString(R.string.report_map_straight_to_edit))) {
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            boolean handled = true;
                            Log.d(TAG, marker.getId());
                            selectedReports = markerMapGroup.get(marker);
                            if (reportList == null || selectedReports == null || selectedReports.size() == 0) {
                                // Returning false lets the map run its default click behaviour for
                                // markers with no usable group.
                                handled = false;
                            } else if (selectedReports.size() == 1) {
                                Report report = selectedReports.get(0);
                                Log.d(TAG, report.getCounter());
                                selectedReport = report;
                                if (Boolean.parseBoolean(getApplication().getResources().getString(R.string.report_map_straight_to_edit))) {
                                    editReport(report);
                                } else {
                                    viewReport(report);
                                }

                            } else {
                                // A group of more than one report switches to the list, which the
                                // adapter now fills from `selectedReports`.
                                showList();
                            }
                            return handled;
                        }

                    });
                }
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Log.d(TAG, marker.getId());
                        selectedReports = markerMapGroup.get(marker);
                        if (reportList == null || selectedReports == null || selectedReports.size() == 0) {
                            
                        } else if (selectedReports.size() == 1) {
                            Report report = selectedReports.get(0);
                            Log.d(TAG, report.getCounter());
                            selectedReport = report;
                            if (Boolean.parseBoolean(getApplication().getResources().getString(R.string.report_map_straight_to_edit))) {
                                editReport(report);
                                adapter.notifyDataSetChanged();


                            } else {
                                viewReport(report);
                            }
                            
                        } else {
                            showList();
                        }
                    }
                });
                // Clears the manual location when the camera target is within 0.000001 degrees of
                // the device location, and otherwise records the target. With no location fix, the
                // raw target coordinates are compared instead, so the manual location is cleared
                // only near latitude 0, longitude 0.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){

					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						double deltaLat = cameraPosition.target.latitude;
						double deltaLon = cameraPosition.target.longitude;
					    Location l = mMap.getMyLocation();
					    if (l != null) {
					        deltaLat = Math.abs(deltaLat - l.getLatitude());
					        deltaLon = Math.abs(deltaLon - l.getLongitude());
					    }
					    AppOrderApplication app = (AppOrderApplication)getApplication();
					    
					    if (deltaLat <= 0.000001 && deltaLon <= 0.000001) {
						    app.setManualLocation(null);
					    }
					    else  {
						    app.setManualLocation(cameraPosition.target);
					    }
					}
                    
                });
        
		        AppOrderApplication app = (AppOrderApplication)getApplication();
				mMap.setMapType(app.getSettings().getGoogleMapType());
                if (app.getWorkingReportType(reportTypeId).getReports() == null) {
                    search();
                } else {
                    update(true);
                }
            }
        }
      }

    @Override
    public  boolean onPreparePanel(int featureId, View view, com.actionbarsherlock.view.Menu menu) {
        // The `report_list` item is shown only when `addPins2` placed more than one pin.
        com.actionbarsherlock.view.MenuItem mi = menu.findItem(R.id.report_list);
        if (mi != null) {
            mi.setVisible(qtyReports > 1);
        }
        return true;
    }
    

    /**
     * Also sets `mapMode` so that Back returns to the map instead of finishing.
     */
    private void showList() {
        findViewById(R.id.report_map).setVisibility(View.GONE);
        findViewById(R.id.report_map_msg).setVisibility(View.GONE);
        findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged(); 
        mapMode = "Map";
    }
    
    private void showMap() {
        findViewById(R.id.report_map).setVisibility(View.VISIBLE);
        findViewById(R.id.report_map_msg).setVisibility(View.VISIBLE);
        findViewById(R.id.list_layout).setVisibility(View.GONE);
        mapMode = "List";
    }

    @Override
    public void onResume() {
        super.onResume();
        AppOrderApplication app = (AppOrderApplication)getApplication();
        setUpMapIfNeeded();
        // Compares boxed values with `equals`; a map type changed in `Settings` is applied here on
        // return.
        if (!app.getSettings().getMapType().equals(mapType)) { //changed in settings
            mapType = app.getSettings().getMapType();
            mMap.setMapType(app.getSettings().getGoogleMapType());
        }
    }
    @Override
    public void onCancelAlertCancelAccept(int id) {
    	
    }
    
    @Override
    public void onAcceptAlertCancelAccept(int id) {
		showingDialog = false;
        switch(id) {
		case DIALOG_NO_CONNECTIVITY:
            getMoreTask(getMoreAmt);
			break;
        }
    }
      
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.i(TAG,"Activity Result");
        Log.i(TAG,"Request Code: " + requestCode);
        Log.i(TAG, "Result Code: " + resultCode);
        if (resultCode == RESULT_OK) {
            if (selectedReports != null && selectedReports.size() > 0) {
                selectedReports.remove(selectedReport);
            }
            adapter.notifyDataSetChanged();
            Log.i(TAG, "Activity Result ok");
            View view = findViewById(R.id.report_list);
            view.invalidate();
            if (selectedReports != null && selectedReports.size() == 0) {
                update();
                showMap();
            }
         }


    }
    
    /**
     * Serves `selectedReports` when it is set, otherwise the reports in `reportList`, and no rows
     * when both are null.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
        	if (selectedReports != null) return selectedReports.size();
        		else {
	        if (reportList==null) return 0;
	            else{
        	return reportList.getReports().size();
	            }
        		}
        }

        @Override
        public Object getItem(int position) {
            if (selectedReports != null) {
                return selectedReports.get(position);
            }
            else {	
            	
            	if(reportList==null) return null;
    			else return reportList.getReports().get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, since reports are not given stable ids here.
            return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
        	
        	Log.i(TAG,"calling getView");
        	
	        if(view==null)
	        	Log.i(TAG,"view null");
	        
			// A fresh row is inflated on every call, so no state carries over from recycled rows.
			view = View.inflate(ReportMap.this, R.layout.report_row2, null); // not reusing convertView
			if (reportList==null && selectedReports == null)
				Log.i(TAG,"reportList == null");
			else{
				Report report = (Report) getItem(position); 
				if ( report  != null ) {
					ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);
					iv.setVisibility(View.GONE);
					if (report.hasMainPhoto()) {
						AppOrderApplication app = (AppOrderApplication)getApplication();
						// The thumbnail is fetched asynchronously at size 90 and shown only when
						// the report has a main photo.
						app.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(ReportMap.this, 90), iv);			
						iv.setVisibility(View.VISIBLE);
					}
					setText(view, R.id.name, report.getCounter());
					setText(view, R.id.type, report.getType());
					// The address is shown only when it is present and differs from the counter;
					// otherwise the field keeps its layout default.
					if(report.getAddress()!=null && !report.getCounter().equals(report.getAddress()))
						setText(view, R.id.address, report.getAddress());
					setText(view, R.id.detail1, report.getDetail1());
					setText(view, R.id.detail2, report.getDetail2());
					setText(view, R.id.detail3, report.getDetail3());
					setText(view, R.id.detail4, report.getDetail4());
				}
			}
			
            return view;
        }

        // A null text makes the field `INVISIBLE`, which keeps its space in the row, rather than
        // `GONE`.
        private void setText(View v, int id, String text) {
            TextView tv = (TextView) v.findViewById(id);
            if (text==null)
            	tv.setVisibility(View.INVISIBLE);
            else {
	            tv.setText(text);
	            tv.setVisibility(View.VISIBLE);
            }
        }
    };
}
