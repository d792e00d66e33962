/*
 * Holds shared action-bar, theming, menu, reset, logout and report-creation behaviour for one
 * hosting activity, reading and updating the state kept in the application object (current report
 * type, working report type, startup data). A reset runs on a background thread: it refreshes the
 * application, fetches startup data from the server, resets downloads from the on-disk sync data,
 * picks a report type, then saves the startup data and can restart the home activity. Creating a
 * report first checks that report types are configured, may route through owner selection, then
 * prepares the working report type (location service, detail wrappers, optional map-location data,
 * default zone) before starting it. The zone and scope dialogs change the working report type's
 * filter and clear its cached reports.
 */
package com.selriria.library.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.Login;
import com.selriria.library.activity.SelectOwningRecords;
import com.selriria.library.activity.Tools;
import com.selriria.library.detail.Location;
import com.selriria.library.detail.ManyToOne;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.PunchClockStatuses;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.SpecialMapLocation;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.User;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;
import com.selriria.library.xml.ReportTypeParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;
import com.selriria.library.xml.UserProfileParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FieldOfficerCore {
  private static final String TAG = FieldOfficerCore.class.toString();

  private SherlockFragmentActivity activity;
  /**
   * Static so that the static cancelReset can flag whichever reset is running; resetTask clears it
   * when it starts and reads it once, after the server fetch, so a cancel that comes after that
   * check does not stop the rest of the reset.
   */
  private static boolean cancelRefresh = false;

  /**
   * 3,600,000 ms; used by daysBetween both as a rounding allowance and, times 24, as the length of
   * a day.
   */
  final static long ONE_HOUR = 60 * 60 * 1000L;


  public FieldOfficerCore(SherlockFragmentActivity activity) {
    this.activity = activity;
  }

  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = activity.getSupportMenuInflater();
      inflater.inflate(R.menu.field_officer, menu);
    return true;
  }

  /**
   * Inflates the report-list menu into the given menu and returns its search item so the caller
   * can keep hold of it.
   */
  public MenuItem addSearchMenu(final Menu menu, String query ) {
    MenuInflater inflater = activity.getSupportMenuInflater();
    inflater.inflate(R.menu.report_list, menu);
    SearchManager searchManager = (SearchManager)
        activity.getSystemService(Context.SEARCH_SERVICE);

    MenuItem myActionMenuItem = menu.findItem( R.id.search);

    // Get the SearchView and set the searchable configuration
    SearchView searchView = (SearchView) myActionMenuItem.getActionView();
    // Binds the SearchView to the searchable configuration declared for this activity's component,
    // so submitted queries go to that activity.
    searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
    // Prefills a previous query; false means the query is shown without being submitted again.
    if (query != null) searchView.setQuery(query,false);

    return myActionMenuItem;
  }
  
  public void styleActionBar(String title) {
      activity.getSupportActionBar().setTitle(title);
      setColors();
  }

  public void setColors() {
      setColors(true);
  }
  
  /**
   * Takes colours from the current report type when one is set, otherwise from the app's colour
   * resources, and themes the action bar and window; setHomeUp controls whether the Up button is
   * shown.
   */
  public void setColors(boolean setHomeUp) {
      AppOrderApplication app = (AppOrderApplication)activity.getApplication();
      
    String foreground = activity.getString( R.color.foreground_color);
    String background = activity.getString(R.color.background_color);
    if (app.getReportType() != null) {
      // The report type stores its colours as hex digits without a leading '#', so one is added
      // before parsing; Color.parseColor throws IllegalArgumentException if the result is not a
      // valid colour.
      foreground = "#"+app.getReportType().getNavBarColor();
      background = "#"+app.getReportType().getBackgroundColor();
    }
    Log.d(TAG, "Colors:" + foreground + " " + background);
    activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(foreground)));
    activity.getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(foreground)));
    setBackgroundColor(activity, activity.getWindow().getDecorView());
    // Allows for Back button on nav bar.
    if (setHomeUp)
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }
  
  /**
   * When the background_image string resource is exactly "true" the image goes on the activity's
   * decor view rather than on the given view; in any other case the given view gets the solid
   * background colour.
   */
  public void setBackgroundColor(Activity activity, View view) {
    if( activity.getString(R.string.background_image).equals( "true")) {
        activity.getWindow().getDecorView().setBackgroundResource(R.drawable.bg_img);
    }
    else
        view.setBackgroundColor(getBackgroundColor( activity));
  }
  
  /**
   * Same colour choice as setColors: report type background if a report type is set, otherwise the
   * resource colour.
   */
  public int getBackgroundColor(Activity activity) {
    AppOrderApplication app = (AppOrderApplication)activity.getApplication();
    String background = activity.getString(R.color.background_color);
    if (app.getReportType() != null) background = "#"+app.getReportType().getBackgroundColor();
      return Color.parseColor(background);
  }

  public String getSortString() {
    AppOrderApplication app =(AppOrderApplication)activity.getApplication();
    // The working report type's sort value is used directly as an index into SORT, so it must be
    // in range or this throws.
    return WorkingReportType.SORT[app.getWorkingReportType().getSort()].toString();
  }

  /**
   * Report types that have a zone record type filter by zone, so the current zone name is
   * returned; the rest show the label of the scope index from SCOPE.
   */
  public String getFilterString() {
    AppOrderApplication app =(AppOrderApplication)activity.getApplication();

    if( app.getReportType().getZoneRecordTypeId() != null) {
      return app.getWorkingReportType().getReportType(activity).getZone();
    }
    else
      return WorkingReportType.SCOPE[app.getWorkingReportType().getScope()].toString();
  }

  private void setZone(AppOrderApplication app) {
  }

  private void setScope(AppOrderApplication app) {
  }
  
  /**
   * Falls back to the first report type in the user's list, reloaded in full from disk by its id;
   * does nothing if there is no startup data or the list is empty.
   */
  private void workOffline() {
      AppOrderApplication app = (AppOrderApplication)activity.getApplication();
      StartupData sd = app.getStartupData();
      
      if (sd != null && sd.getUsersReportTypes().size() > 0) {
          ReportType rt = sd.getUsersReportTypes().get(0);
          rt = new ReportTypeParser().getReportTypeFromDisk(activity, rt.getId().toString());
          app.setReportType(rt);
      }
  }

  public static void cancelReset() {
      cancelRefresh = true;
  }

  /**
   * Shows a cancellable progress dialog and does the network and disk work on a new thread so the
   * UI thread is not blocked.
   */
  public void resetTask(final boolean restartActivity) {
      cancelRefresh = false;      
      DialogUtility.showProgressDialog(activity, "Reset", activity.getString(R.string.configure_msg), "Cancel");
      Thread t = new Thread() {
          public void run() {
              AppOrderApplication app = (AppOrderApplication)activity.getApplication();
              // Credentials are read before app.refresh so they can be copied onto the startup
              // data that comes back from the server.
              String userid = app.getStartupData().getUser();
              String username = app.getStartupData().getUsername();
              String password = app.getStartupData().getPassword();

              app.refresh(activity);

              // A null result is treated as no connectivity and leads to working offline.
              StartupData sd = new StartupDataParser().getUserStartupDataFromServer(activity, userid);

              if (!cancelRefresh) {
                  if( sd == null) {
                      workOffline();
                      DialogUtility.hideProgressDialog(activity);

                      // Toasts must be shown on the UI thread, so the message is posted to it from
                      // this worker thread.
                      activity.runOnUiThread(new Runnable() {
                          public void run() {
                                  Toast.makeText(activity, "No internet connectivity. Working offline", Toast.LENGTH_SHORT).show();
                          }
                      });
                  }
                  else {
                      sd.setUsername(username);
                      sd.setPassword(password);
                      try {
                          // Loads the user's sync data from its file on disk and resets downloads
                          // from it; any exception here also drops to offline mode and ends the
                          // reset without saving the new startup data.
                          SyncData syncData = new SyncDataParser().fromDisk(activity, new SyncData(sd.getUser()).fileName());
                          new Downloader(activity).reset(syncData);
                      }
                      catch(Exception e) {
                    	  workOffline();
                          DialogUtility.hideProgressDialog(activity);
                          activity.runOnUiThread(new Runnable() {
                              public void run() {
                                  Toast.makeText(activity, "No internet connectivity. Working offline", Toast.LENGTH_SHORT).show();
                              }
                          });
                          return;
                      }

                      app.forceReportTypeRefresh();

                      // A report type is chosen only if the refresh left none set: first the id
                      // named in the startup data, then the first in the user's list; the fallback
                      // writes its id back into the startup data so the saved file records the
                      // choice.
                      if( app.getReportType() == null) {
                          if( sd.getReportType() != null ) {
                              ReportType rt = app.getPartialReportType(Long.parseLong(sd.getReportType()));

                              app.setReportType(rt);
                          }
                          // Attempt to set report type to first in users list, since we didn't find the from the given id.
                          if( app.getReportType() == null && sd.getUsersReportTypes().size() > 0) {
                              ReportType rt = sd.getUsersReportTypes().get(0);
                              app.setReportType(rt);
                              sd.setReportType(""+rt.getId());
                          }

                      }

                      // The startup data is stored in the application and saved to XML only after
                      // the report type has been settled.
                      app.setStartupData(sd);
                      Parser.saveXml(activity, sd);

                      DialogUtility.hideProgressDialog(activity);
                      if ((restartActivity)) {
                    	  Intent intent = new Intent(activity, Utilities.getHomeClass(activity));
                    	  intent.putExtra("RESTART", "true");
                    	  // CLEAR_TOP with SINGLE_TOP brings an existing home activity to the
                    	  // front, closing the activities above it, and the RESTART extra lets it
                    	  // know it came from a reset.
                    	  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    	  activity.startActivity(intent);
                      }
                  }
              }
          }
      };
      t.start();
  }
  
  public void logOut() {
      logOut(true);
  }
  
  /**
   * With no stored profile id, removes the loggedIn.txt marker, stops the location, download and
   * upload services, optionally opens the login screen and finishes the activity; with a profile
   * id it instead writes that profile's startup data file name into the marker and stays on this
   * screen.
   */
  public void logOut(boolean login) {
	    UserProfile userProfile = new UserProfileParser().getUserProfile(activity);
	    if (userProfile == null || userProfile.getId() == null) {
	      File loggedInFile = new File( activity.getFilesDir(), "loggedIn.txt");
	      if( !loggedInFile.delete() ) {
	        Log.w(TAG, "Could not delete login file");
	      }

		  activity.stopService( new Intent(activity, LocationService.class));
		  activity.stopService( new Intent(activity, DownloadService.class));
		  activity.stopService( new Intent(activity, UploadService.class));
		  if (login)
			  Login.login( activity);
		  activity.finish();
	    }
	    else {
	        File loggedInFile = new File( activity.getFilesDir(), "loggedIn.txt");
	        Utilities.writeStringToFile(loggedInFile, StartupData.fileName(userProfile.getId()));
	    }
  }

  /**
   * Returns false for ids it does not handle so the hosting activity can pass them on to its
   * default handling.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    AppOrderApplication app = (AppOrderApplication)activity.getApplication();

    int id = item.getItemId();
    if( id == R.id.refresh ) {
      app.refresh(activity);
    }
    else if( id == R.id.reset ) {
        resetTask(true);
    }
    else if (id == R.id.tools) {
    	  Intent intent = new Intent(activity, Tools.class);
          activity.startActivity(intent);    	
    }
    else if( id == R.id.logout ) {
        logOut();
    }
    else {
      handled = false;
    }

    return handled;
  }

  /**
   * Adds an hour before integer division so a gap a little under a day still counts as one.
   * Example: a 23-hour gap gives (23 + 1) h / 24 h = 1, while a 22-hour gap gives 23 / 24 = 0.
   */
  public static long daysBetween(Date d1, Date d2){
    return( (d2.getTime() - d1.getTime() + ONE_HOUR) / (ONE_HOUR * 24));
  }

  /**
   * Green pin when the report was created 0 days ago, yellow for 1 day, null for anything older or
   * when the creation date cannot be parsed (the exception is only logged).
   */
  private static Drawable getDateBasedIcon(final Activity activity, final Report report) {
    Drawable ret = null;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
    try {
      Calendar created = Calendar.getInstance();
      created.setTime(sdf.parse(report.getDateCreated()));

      Calendar now = Calendar.getInstance();

      long days = daysBetween(created.getTime(), now.getTime());
      Log.d(TAG, "days:" + days);

      if (days == 0) {
        ret = activity.getResources().getDrawable(R.drawable.grn_pushpin);
      }
      else if (days == 1) {
        ret = activity.getResources().getDrawable(R.drawable.ylw_pushpin);
      }
    }
    catch (Exception e) {
      Log.e(TAG, e.toString());
    }
    return ret;
  }

  /**
   * Returns null when the report has no status icon name or it is blank; otherwise decodes the
   * icon from the app's icons folder.
   */
  public static Drawable getStatusIcon(final Activity activity, final Report report) {
    Drawable ret = null;
    AppOrderApplication application = (AppOrderApplication) activity.getApplication();
 
    if (report.getStatusIcon() != null &&
        !report.getStatusIcon().trim().equals("")) {
      String path = Utilities.createFile(activity, "icons", report.getStatusIcon());
      BitmapFactory.Options opts = new BitmapFactory.Options();
      // The bitmap is treated as drawn for the default 160 dpi and scaled to the screen density,
      // so on a 320 dpi screen a 32 px icon is decoded at 64 px.
      opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
      opts.inScaled = true;
      
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      opts.inTargetDensity = metrics.densityDpi;
      
      ret = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(path, opts));      
    }

    return ret;
  }


  /**
   * Copies a special map location into the working report type's details: its coordinates and
   * street into the location detail as address XML, marked user-modified, and its name and side
   * into two other details found by id.
   */
  private void specialDataProcessing(SpecialMapLocation sml, Activity activity) {
    AppOrderApplication app = (AppOrderApplication)activity.getApplication();

      Location location = (Location)app.getWorkingReportType().getDetails().findDetailTypeById(265L);
      Address address = new Address();
      address.setLatitude( sml.getLatitude());
      address.setLongitude( sml.getLongitude());
      address.setCity("Ontario");
      address.setState("California");
      address.setStreet(sml.getAddress());
      location.setValue(address.toXML());
      location.setUserModified(true);
      location.getValue( activity);

      app.getWorkingReportType().getDetails().findDetailTypeById(321L).setValue(  sml.getName());

      app.getWorkingReportType().getDetails().findDetailTypeById(313L).setValue( sml.getSide());
  }

  public void startNewReport(Activity activity) {
    startNewReport(activity, null, null);
  }

  public void startNewReport(Activity activity, SpecialMapLocation sml) {
    startNewReport(activity, sml, null);
  }
  
  /**
   * Prepares the working report type and then starts its current step in the given activity;
   * startNewReportPrep must run first so details and defaults are in place.
   */
  public void startNewReport(Activity activity, SpecialMapLocation sml, String parent) {
    AppOrderApplication app = (AppOrderApplication)activity.getApplication();

    startNewReportPrep(activity, sml, parent);
    app.getWorkingReportType().getCurrent().start(activity);
  }

  public void startNewReportPrep(Activity activity, SpecialMapLocation sml, String parent) {
    AppOrderApplication app = (AppOrderApplication)activity.getApplication();

    // Starts the location service as part of creating a report, then starts the working report
    // type.
    activity.startService( new Intent(activity, LocationService.class));
    app.getWorkingReportType().start();

    ReportType rt = app.getReportType();
    app.setReportType(rt);

    // Builds the detail wrappers for the current report type, passing the parent id (null when
    // there is no parent).
    app.setReportTypeAndDetailWrappers(app.getReportType(), parent);

    // Map-location values are applied after the wrappers exist, since they are written into those
    // details.
    if( sml != null ) {
        specialDataProcessing(sml, activity);
    }

    appBasedInitialization( app, activity);
  }

  /**
   * For report types with zone records, fills the first refersTo detail with the current zone when
   * that detail refers to the zone record type and is still empty, so an existing value is never
   * overwritten.
   */
  private void appBasedInitialization( AppOrderApplication app, Activity activity) {
    WorkingReportType wrt = app.getWorkingReportType();

    if( wrt.getReportType(activity).getZoneRecordTypeId() != null) {// Default the zone reference to the current zone.
      ManyToOne dtw = (ManyToOne)wrt.getDetails().findDetailTypeByType("refersTo");

      if( dtw.getDetailType().getRefersTo().equals(wrt.getReportType(activity).getZoneRecordTypeId())) {
        Log.i(TAG, "GOT IT ****************************************************************");
        if( dtw.getValue() == null || dtw.getValue().trim().equals("")) {
          // Looks up the id of the zone record whose counter matches the current zone name; the
          // value is set to the zone name and the id to whatever the lookup returned.
          String id = findReportByValue(wrt.getReportType(activity).getZoneRecordTypeId(), wrt.getReportType(activity).getZone());

          dtw.setId(id);
          dtw.setValue(wrt.getReportType(activity).getZone());
        }
      }
    }
  }

  /**
   * Scans the full reports of the given report type on disk and returns the id of the first whose
   * counter equals value, or null when none matches.
   */
  private String findReportByValue(String rtId, String value) {
    String ret = null;

    Reports reports = new ReportParser().getFullReportsFromDisk( activity, rtId);

    for (Report report : reports.getReports()) {
      if( report.getCounter().equals(value)) {
        ret = report.getId();
        break;
      }
    }
    return ret;
  }

  public void showInfoDialog(FragmentActivity fa) {
    DialogUtility.showAlertOk(fa, null, ((AppOrderApplication)activity.getApplication()).getStartupData().getHelpPage(), -1, false);
  }

  /**
   * Only runs for report types with a zone record type; if the current zone is not among the zone
   * records, the first zone record assigned to the logged-in user becomes the zone, and if none is
   * assigned the zone is left unchanged.
   */
  public void setDefaultZone() {
    AppOrderApplication app =(AppOrderApplication)activity.getApplication();
    String zoneId = app.getWorkingReportType().getReportType(activity).getZoneRecordTypeId();

    if( zoneId != null ) {
      String curZone = app.getWorkingReportType().getReportType(activity).getZone();

      ReportType zoneRt = app.findReportType( zoneId);
      Reports reports = new ReportParser().getFullReportsFromDisk(activity, ""+zoneRt.getId());

      // Keep the current zone if it is still among the zone records.
      for( Report report : reports.getReports()) {
        if( report.getCounter().equals(curZone)) {
          return;
        }
      }
      for( Report report : reports.getReports()) {
        String user = report.getAssignedToId();

        if( user != null && app.getStartupData().getUser().equals(user)) {
          app.getWorkingReportType().getReportType(activity).setZone( report.getCounter());

          break;
        }
      }
      Log.i(TAG, "No default zone.");
    }
  }

  /**
   * Lists every zone record's counter in a dialog; picking one sets it as the report type's zone,
   * saves the report type as XML and clears the working type's cached reports so the next list
   * reflects the new zone.
   */
  public void setZone() {
      final AppOrderApplication app =(AppOrderApplication)activity.getApplication();
      final WorkingReportType wrt = app.getWorkingReportType();
      String zoneId = app.getWorkingReportType().getReportType(activity).getZoneRecordTypeId();

      ReportType zoneRt = app.findReportType( zoneId);
      Reports reports = new ReportParser().getFullReportsFromDisk(activity, ""+zoneRt.getId());

      final List<String> reportNames = new ArrayList<String>();

      for( Report report : reports.getReports() ) {
        reportNames.add(report.getCounter());
      }

      // The dialog index maps straight back into reportNames, so both must keep the same order.
      CharSequence[] items = reportNames.toArray(new CharSequence[reportNames.size()]);
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Select " +zoneRt.getName() );
      builder.setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          Log.i(TAG,  reportNames.get(item));
          ReportType rt = app.getWorkingReportType().getReportType(activity);
          rt.setZone(reportNames.get(item));
          Parser.saveXml(activity, rt);

          setZone(app);
          wrt.setReports(null);
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
  }

  /**
   * Offers the SCOPE labels in a dialog; the chosen index becomes the scope and the cached reports
   * are cleared so they are loaded again under it.
   */
  public void setScope() {
    final AppOrderApplication app =(AppOrderApplication)activity.getApplication();
    final WorkingReportType wrt = app.getWorkingReportType();
    ReportType rt = wrt.getReportType(activity);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(String.format("Set %s Visibility",rt.getReportName()));
    builder.setItems( WorkingReportType.SCOPE, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        wrt.setScope(item);
        setScope(app);
        wrt.setReports(null);
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  public void setOwner() {
    Log.i(TAG, "setOwner()");
    AppOrderApplication  application = (AppOrderApplication) activity.getApplication();

    Intent intent = new Intent( activity, SelectOwningRecords.class );
    activity.startActivity( intent );
  }

  /**
   * Shows the not-configured warning and stops when report types are missing; otherwise sends the
   * user to owner selection when the working type needs one, with create_report marking that a
   * report should follow.
   */
  public void createRecord() {
    boolean noReportTypesWarning = true;

    if (userHasReportTypes(noReportTypesWarning)) {
      AppOrderApplication app = (AppOrderApplication) activity.getApplication();
      if (app.getWorkingReportType().needsOwner(activity, app)) {
        Intent intent = new Intent(activity, SelectOwningRecords.class);
        intent.putExtra("create_report", "true");
        activity.startActivity(intent);
      } else {
        // Details are cleared so the new report is built from fresh detail wrappers rather than
        // those of a previous report.
        app.getWorkingReportType().setDetails(null);
        startNewReport(activity);
      }
    }
    
  }

  /**
   * Switches the working report type to the given id before running the normal create flow.
   */
  public void createRecord(String id) {
    AppOrderApplication app = (AppOrderApplication)activity.getApplication();
    app.setWorkingReportType(id);
    createRecord();
  }

  public boolean userHasReportTypes() {
    return userHasReportTypes(true);
  }

  /**
   * False when the application has no report type, no working report type, or the working type
   * cannot resolve its report type; warn controls whether the user sees an alert.
   */
  public boolean userHasReportTypes(boolean warn) {
    boolean result = true;
    AppOrderApplication app =(AppOrderApplication)activity.getApplication();

    if( app.getReportType() == null ||
        app.getWorkingReportType() == null ||
        app.getWorkingReportType().getReportType(activity) == null ) {

      if (warn) {
        DialogUtility.showAlertOk(activity, "Not Configured", "This application/user has not been configured to create reports.", -1, true);
      }

      result = false;
    }
    return result;
  }
  
  /**
   * False when the startup data has no punch clock statuses or the list is empty; warn controls
   * the alert.
   */
  public boolean appHasPunchClock(boolean warn) {
      boolean result = true;
      AppOrderApplication app =(AppOrderApplication)activity.getApplication();
      
      PunchClockStatuses pcss = app.getStartupData().getPunchClockStatuses();
      if( app.getStartupData().getPunchClockStatuses() == null ||
    		  pcss.getPunchClockStatuses().size() == 0) {

        if (warn) {
          DialogUtility.showAlertOk(activity, "No Punch Clock", "This application has not been configured for a punch clock.", -1, true);
        }

        result = false;
      }
      return result;    	
  }

  /**
   * True only when the logged-in user is found in the current report type's users and holds the
   * collaborator or admin role; an unknown user gives false.
   */
  public boolean userRoleGreaterThanUser() {
    AppOrderApplication app =(AppOrderApplication)activity.getApplication();
    User user = app.getReportType().getUsers().findUser(app.getStartupData().getUser());

    return user != null && (user.hasRole("ROLE_COLLABORATOR") || user.hasRole("ROLE_ADMIN"));
  }

  /**
   * Same lookup as userRoleGreaterThanUser but checks the single given role.
   */
  public boolean userHasRole(String role) {
    AppOrderApplication app =(AppOrderApplication)activity.getApplication();
    User user = app.getReportType().getUsers().findUser(app.getStartupData().getUser());

    return user != null && user.hasRole(role);
  }
  
  
}
