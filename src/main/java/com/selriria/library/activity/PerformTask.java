/*
 * Lets the user edit one task of the working report: it shows the task's name and earlier note, a
 * due date, a user to report to, notification boxes and photos, plus a completion date and time
 * spent that appear only while "completed" is ticked. The task, report and report type come from
 * the application's working report type, which also serves as shared state to hand the photo set
 * between this screen and the photo screen. Submitting builds task XML and queues an upload. An
 * upload-complete broadcast, received only while the screen is resumed and waiting on that upload,
 * removes the report on success and returns home.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.detail.DetailPhotos;
import com.selriria.library.detail.Photos;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.UploadTask;
import com.selriria.library.domain.User;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.SubmitResponder;
import com.selriria.library.utility.Utilities;
import com.jasonkostempski.android.calendar.CalendarActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PerformTask extends SherlockFragmentActivity implements SubmitResponder, Progress.ProgressDialogListener {
  private static final String TAG = PerformTask.class.toString();

  /**
   * Helper bound to this activity; it styles the action bar, sets colors and handles the menu
   * items this class passes on to it.
   */
  private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

  /**
   * Request codes for the calendar screen; onActivityResult uses them to pick which date field and
   * button get the returned date.
   */
  static final int SET_DUE_DATE = 0;
  static final int SET_COMPLETED_DATE = 1;

  /**
   * Set from the result of app.upload in enter and cleared when the progress dialog is cancelled;
   * the upload broadcast is acted on only while it is true.
   */
  private boolean waitingOnUpload = false;
  private boolean takingPhotos = false;
  /**
   * Checked by getData before posting populate and before hiding the progress dialog.
   */
  private boolean canceled = false;
  /**
   * Created on the first camera tap and reused after that, so going back to the photo screen keeps
   * earlier photos; it is passed along with the upload.
   */
  private Photos photos = null;
  /**
   * Held as text, either formatted with Utilities.SDF or as returned by the calendar screen, and
   * sent unchanged in the task XML.
   */
  private String dueDate, completedDate;

  
  /**
   * A non-null response starting with "<success" removes the working report from the full report
   * list and clears it before going home. Any other non-null response also goes home but keeps the
   * report, and a null response only shows a toast. The progress dialog is hidden in each case.
   */
  private BroadcastReceiver mUploadCompleteReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (waitingOnUpload) {
            String response = intent.getStringExtra("response");
            Log.i(TAG, "got intent " + response);
            
            if (response != null) {
            	if (response.startsWith("<success")) {
            		AppOrderApplication app = (AppOrderApplication) getApplication();
            		// The report status is read only to be logged.
            		String status = Utilities.getAttribute("reportStatus", response);
            		// The id is read here, before setReport(null) on the next line clears the
            		// report.
            		app.getWorkingReportType().removeFullReport(app.getWorkingReportType().getReport().getId());
            		app.getWorkingReportType().setReport(null);
            		Log.d(TAG, status);
            	}
              goHome();
            } else {
              Toast.makeText(PerformTask.this, "Internet connectivity issue." + response,
                  Toast.LENGTH_LONG).show();
            }

            DialogUtility.hideProgressDialog(PerformTask.this);
        }
      }
    };
    /**
     * The receiver is registered against this filter in onResume and unregistered in onPause, so
     * broadcasts arrive only while the screen is in the foreground.
     */
    private IntentFilter mUploadCompleteIntent = new IntentFilter("com.selriria.intent.UPLOAD_COMPLETE");

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      AppOrderApplication app = (AppOrderApplication) getApplication();
      // The layout and all views are set up only when app.wasKilled(this) returns false.
      if (!app.wasKilled(this)) {
        setContentView(R.layout.perform_task);
        this.fieldOfficerCore.styleActionBar("Edit Activity");
        ((TextView) findViewById(R.id.name)).setText(app.getWorkingReportType().getTask().getName());
        // The old note is hidden when it is null or when its trimmed text is the word "null".
        if (app.getWorkingReportType().getTask().getNote() != null && 
            !app.getWorkingReportType().getTask().getNote().trim().equals("null")) {
          ((TextView) findViewById(R.id.old_note)).setText(app.getWorkingReportType().getTask().getNote());
        } else {
          findViewById(R.id.old_note).setVisibility(View.GONE);
        }
        
        // The due date starts as the task's own date, and a date returned from the calendar screen
        // replaces it.
        this.dueDate = app.getWorkingReportType().getTask().getDate();
        ((Button) findViewById(R.id.pickDate)).setText(this.dueDate);
        ((Button) findViewById(R.id.pickDate)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The current due date is passed so the calendar opens on it; the result comes back in
            // onActivityResult under SET_DUE_DATE.
            Intent i = new Intent(PerformTask.this, CalendarActivity.class);
            i.putExtra("date", PerformTask.this.dueDate);
            startActivityForResult(i, SET_DUE_DATE);
          }
        });
        // The completion date defaults to today.
        this.completedDate = Utilities.SDF.format(Calendar.getInstance().getTime());
        ((Button) findViewById(R.id.pickDateCompleted)).setText(this.completedDate);
        ((Button) findViewById(R.id.pickDateCompleted)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent i = new Intent(PerformTask.this, CalendarActivity.class);
            i.putExtra("date", PerformTask.this.completedDate);
            startActivityForResult(i, SET_COMPLETED_DATE);
          }
        });
        
        CheckBox completed = ((CheckBox) findViewById(R.id.completed));
        // Ticking completed shows the completion date and time controls, and unticking hides them;
        // the two lines after this listener apply the same rule once so the first view matches the
        // checkbox.
        completed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              findViewById(R.id.pickDateCompleted).setVisibility(((CheckBox) view).isChecked() ? View.VISIBLE :  View.GONE);
              findViewById(R.id.time).setVisibility(((CheckBox) view).isChecked() ? View.VISIBLE :  View.GONE);
            }
        });
        findViewById(R.id.pickDateCompleted).setVisibility(completed.isChecked() ? View.VISIBLE :  View.GONE);
        findViewById(R.id.time).setVisibility(completed.isChecked() ? View.VISIBLE :  View.GONE);
        
        findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
          	  AppOrderApplication app = (AppOrderApplication) getApplication();
              // The photo set becomes the working report's current detail before the photo screen
              // opens, unless a Photos detail is already current, in which case that one is kept.
              if (app.getWorkingReportType().getCurrent() == null || !(app.getWorkingReportType().getCurrent() instanceof Photos)) {
                  if (photos == null) {
                      photos = new Photos(app.getReportType().findDetailType("photo"));
                  }
                  app.getWorkingReportType().setCurrent(photos);
              }
      	  	  Intent intent = new Intent(PerformTask.this, DetailPhotos.class);
              String note = app.getWorkingReportType().getTask().getName();
              intent.putExtra("NOTE", note);
              startActivityForResult(intent, 1); 
            }
          });
        // Hours run 0 to 23 and minutes 0, 15, 30, 45; enter turns the pair into total minutes, so
        // 2 and 30 give 150.
        List<Integer> hours = new ArrayList<Integer>();
        for (int i = 0; i < 24; i++) {
        	hours.add(i);
        }
        Spinner hoursSpinner = (Spinner) findViewById(R.id.hoursSpinner);
        ArrayAdapter<Integer> hoursAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, hours);
        hoursAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hoursSpinner.setAdapter(hoursAdapter);

        List<Integer> minutes = new ArrayList<Integer>();
        for (int i = 0; i < 60; i += 15) {
        	minutes.add(i);
        }
        Spinner minutesSpinner = (Spinner) findViewById(R.id.minutesSpinner);
        ArrayAdapter<Integer> minutesAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, minutes);
        minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minutesSpinner.setAdapter(minutesAdapter);
        
        // Clearing the current detail on open keeps a detail left by another screen from being
        // counted as this task's photos in onResume.
        app.getWorkingReportType().setCurrent(null);
        fieldOfficerCore.setColors();
        getData();
      }

    }
    
    /**
     * Binds the report type's users to the report-to spinner and selects the entry whose id equals
     * the startup data's user; when none matches, the spinner stays on its first entry.
     */
    private void populate() {
      AppOrderApplication app = (AppOrderApplication) getApplication();
      ReportType rt = app.getWorkingReportType().getReportType(this);
      Spinner reportToSpinner = (Spinner) findViewById(R.id.users);
        ArrayAdapter<User> uaa = new ArrayAdapter<User>(PerformTask.this, android.R.layout.simple_spinner_item, rt.getUsers().getUsers());
        uaa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportToSpinner.setAdapter(uaa);
      int i = 0;
      for (User user : rt.getUsers().getUsers()) {
        if (user.getId().equals(app.getStartupData().getUser())) {
          reportToSpinner.setSelection(i);
          break;
        }
        i++;
      }
    }
    
    /**
     * Collects the form into task XML and queues its upload. The spinner position indexes the same
     * user list that populate bound, so both must read the same list. Time spent is hours * 60 +
     * minutes, so 1 and 45 give 105. Both dates are sent along with the completed flag whether or
     * not the box is ticked.
     */
    private void enter() {
      AppOrderApplication app = (AppOrderApplication) getApplication();
      ReportType rt = app.getWorkingReportType().getReportType(this);
      Spinner reportToSpinner = (Spinner) findViewById(R.id.users);
      User user = rt.getUsers().getUsers().get(reportToSpinner.getSelectedItemPosition());

      CheckBox completed = ((CheckBox) findViewById(R.id.completed));
      CheckBox emailNotify = (CheckBox) findViewById(R.id.emailNotify);
      CheckBox textNotify = (CheckBox) findViewById(R.id.textNotify);
      EditText note = ((EditText) findViewById(R.id.note));
      Integer hours = (Integer) ((Spinner) findViewById(R.id.hoursSpinner)).getSelectedItem();
      Integer minutes = (Integer) ((Spinner) findViewById(R.id.minutesSpinner)).getSelectedItem();
      
      String xml = Utilities.makeTaskXml(app.getWorkingReportType().getReport().getId(), app.getWorkingReportType().getTask().getId(), null, app.getStartupData().getUser(), 
    	        user.getId(), null, this.dueDate, completed.isChecked(), this.completedDate, 
    	        note.getText().toString(), hours * 60 + minutes, app.getWorkingReportType().getStarted(), emailNotify.isChecked(), textNotify.isChecked());
      app.getWorkingReportType().setClose(false);
      // Holds the boolean that app.upload returns; the broadcast receiver acts only while it is
      // true.
      this.waitingOnUpload = app.upload(this, new UploadTask(this, app, "task/xmlEdit", xml, photos));
    }

    /**
     * On a response starting with "<success" the report is marked stale and the working dates are
     * cleared; any other response shows a toast that includes it. The screen finishes either way.
     */
    @Override
    public void processResponse(String response) {
      if (response != null && response.startsWith("<success")) {
    	AppOrderApplication app = (AppOrderApplication) getApplication();
        app.getWorkingReportType().getReport().setStale(true);
        app.getWorkingReportType().clearDates();
      } else {
        Toast.makeText(this, "No internet connectivity." + response, Toast.LENGTH_LONG).show();
      }
      finish();
    }

    @Override
    public void proceed(String reportId) {}

    /**
     * Only RESULT_OK results change anything, so a cancelled calendar keeps the previous date and
     * button text; the request code picks which date the "date" extra replaces.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (resultCode == RESULT_OK) {
        switch (requestCode) {
          case SET_DUE_DATE:
            this.dueDate = data.getStringExtra("date");
            ((Button) findViewById(R.id.pickDate)).setText(this.dueDate);
            break;
          case SET_COMPLETED_DATE:
              this.completedDate = data.getStringExtra("date");
              ((Button) findViewById(R.id.pickDateCompleted)).setText(this.completedDate);
              break;
        }
      }
    }
    
    
    
  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume.
    unregisterReceiver(this.mUploadCompleteReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();
	  
	// Shows how many photos the current Photos detail holds, or 0 when the current detail is
	// absent or of another type, so the count is refreshed on return from the photo screen.
	AppOrderApplication app = (AppOrderApplication) getApplication();
	int qtyPhotos = 0;
    if (app.getWorkingReportType().getCurrent() != null && app.getWorkingReportType().getCurrent() instanceof Photos) {
      Photos prev = (Photos) app.getWorkingReportType().getCurrent();
      qtyPhotos = prev.getQtyPhotos();
    }

    ((TextView) findViewById(R.id.photos)).setText(String.format("%d photos", qtyPhotos));
    // On Android 13 (API 33) and later the receiver is registered as not exported, so broadcasts
    // from other apps do not reach it; older versions have no such flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(this.mUploadCompleteReceiver, this.mUploadCompleteIntent, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(this.mUploadCompleteReceiver, this.mUploadCompleteIntent);
    }
  }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      AppOrderApplication app = (AppOrderApplication) getApplication();
      // Clearing the current detail keeps this screen's photo set from staying on the shared
      // working report after the screen is gone.
      app.getWorkingReportType().setCurrent(null);
    }

    /**
     * When the report type has no user list yet, a progress dialog is shown, whose button lets the
     * work go on in the background, and a new thread runs the loader; otherwise the spinner is
     * filled at once.
     */
    private void getData() {
      final AppOrderApplication app = (AppOrderApplication) getApplication();
      ReportType rt = app.getWorkingReportType().getReportType(this);
      app.getWorkingReportType().setCurrent(null);
      if (rt.getUsers().getUsers() == null) {
          DialogUtility.showProgressDialog(this, "Uploading",
              "You may wait or press continue to upload in the background.", 
              "Continue");
      Thread t = new Thread() {
        @Override
        public void run() {
          getData(app);
          // The dialog is hidden only when loading was not cancelled.
          if (!PerformTask.this.canceled) {
            DialogUtility.hideProgressDialog(PerformTask.this);
          }
        }
      };
      t.start();
      } else {
        populate();
      }
    }

    /**
     * Runs on the worker thread; populate touches views, so it is posted to the UI thread, and
     * only when not cancelled.
     */
    private void getData(final AppOrderApplication app) {
      if (!this.canceled) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
        	  populate();
          }
        });
      }
    }

    /**
     * The task to edit must already be on the application's working report type, since onCreate
     * reads it from there.
     */
    public static void start(Activity activity) {
      Intent intent = new Intent(activity, PerformTask.class);
      activity.startActivity(intent);
    }

  /**
   * CLEAR_TOP with SINGLE_TOP reuses a home activity already in the task, if there is one, and
   * finishes the screens above it, this one included, instead of stacking a new home.
   */
  private void goHome() {
	Intent intent = new Intent(this, Utilities.getDefaultHomeClass(this));
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	startActivity(intent);
  }

  //////////////////////////////////////////
  // ProgressDialogListener Section Start //
  //////////////////////////////////////////
  @Override
  public void onCancelProgressDialog(int id) {
    // The upload keeps running, but this screen stops reacting to its broadcast and then closes.
    Toast.makeText(this, "Uploading in background..", Toast.LENGTH_SHORT).show();
    this.waitingOnUpload = false;
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.create_report, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;

    int itemId = item.getItemId();
    // Home and quit leave without submitting; submit queues the upload and then also passes the
    // item to the helper, whose result is returned.
    if (itemId == android.R.id.home) {
      finish();
    } else if (itemId == R.id.submit) {
      enter();
      ret = this.fieldOfficerCore.onOptionsItemSelected(item);
    } else if (itemId == R.id.quit) {
      onBackPressed();
    } else {
      ret = this.fieldOfficerCore.onOptionsItemSelected(item);
    }
    return ret;

}
}
