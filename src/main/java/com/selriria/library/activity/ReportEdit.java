/*
 * Edit screen for one report, built on DetailList. On creation it reads the report type and report
 * ids from the launching intent, clears the working report type's perform-by and task XML, and
 * builds the detail rows. It can add a "Perform By" spinner and an "Activity" row, depending on
 * the report type. Results from launched activities are queued in onActivityResult and acted on
 * only in onResume, after the base resume; an edit-details result can trigger save or close, and
 * both upload the report. Menu presses are ignored until 500 ms after each resume. With home
 * screen setting 3 it also owns a sliding menu and a receiver that resets the working report type
 * when list criteria change.
 */
package com.selriria.library.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.domain.User;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.ActivityResult;

import java.util.ArrayList;
import java.util.List;

public class ReportEdit extends DetailList {
	public static final String REPORT_TYPE_ID = "REPORT_TYPE_ID";
	public static final String REPORT_ID = "REPORT_ID";
	/**
	 * Request code given to AddTask; onActivityResultPostResume matches it to read the chosen task
	 * name from the result.
	 */
	public static final int GET_TASK_NAME=1;

	private static final String TAG = ReportEdit.class.toString();
	/**
	 * Text shown on the Activity row; empty until a GET_TASK_NAME result supplies its NAME extra.
	 */
	private String task = "";
	private String reportTypeId = "";
	private String reportId = "";
	/**
	 * Results queued by onActivityResult and drained on the next onResume by
	 * onActivityResultPostResume.
	 */
	List<ActivityResult> activityResults = new ArrayList<ActivityResult>();
	protected SlidingMenu slidingMenu = null;

	/**
	 * Gate for onOptionsItemSelected: cleared in onPause and set true 500 ms after each onResume
	 * by setResumeComplete.
	 */
	boolean resumeComplete = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.list_detail);
		AppOrderApplication app = (AppOrderApplication) getApplication();

		reportTypeId = getIntent().getStringExtra(REPORT_TYPE_ID);
		reportId = getIntent().getStringExtra(REPORT_ID);

		// When wasKilled returns true nothing below runs, so slidingMenu stays null and no
		// receiver is registered.
		if (!app.wasKilled(this)) {
			configureReportType(savedInstanceState);

			// home screen 3 shows the sliding menu on this screen
			if (app.getSettings().getHomeScreen() != null && app.getSettings().getHomeScreen() == 3) {
				slidingMenu = new SlidingMenu(this);
				registerReceiver(mReportListCriteriaChanged, new IntentFilter(getApplication().getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is registered only in the branch that also creates slidingMenu, so a
		// non-null menu means there is a registration to undo.
		if (slidingMenu != null) unregisterReceiver(mReportListCriteriaChanged);
		super.onDestroy();
	}

	@Override
	protected void addViews() {
		super.addViews();
		LinearLayout ll = (LinearLayout) findViewById(R.id.listDetail);

		AppOrderApplication app = (AppOrderApplication) getApplication();
		WorkingReportType wrt = app.getWorkingReportType();
		// The Perform By row is added only for a performable report type whose working report type
		// holds no report yet.
		if (app.getReportType().getPerformable() != null && app.getReportType().getPerformable()
				&& app.getWorkingReportType().getReport() == null) {
			addPerformBy(ll, app);
		}
		// The Activity row needs all three: no refers-to field id, a task-based report type, and
		// permission to create a task when creating.
		if (wrt.getRefersToFieldId() == null && wrt.getReportType(this).getTaskBased()
				&& wrt.getReportType(this).getMayCreateTaskWhenCreating()) {
			addTaskCreateButton(ll);
		}

	}

	/**
	 * Builds a spinner of the current report type's performers; rowCount is passed for the row
	 * background and then incremented, so the next row gets the following index.
	 */
	private void addPerformBy(LinearLayout ll, final AppOrderApplication app) {
		ViewGroup r = (ViewGroup) View.inflate(this, R.layout.spinner_row, null);

		TextView nameText = (TextView) r.findViewById(R.id.name);
		nameText.setText("Perform By");

		Spinner users = (Spinner) r.findViewById(R.id.spinner);

		ReportType rt = app.getWorkingReportType().getReportType(this);

		final ArrayAdapter<User> uaa = new ArrayAdapter<User>(this, android.R.layout.simple_spinner_item, rt
				.getUsers().getPerformers());
		uaa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		users.setAdapter(uaa);

		users.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only a selection writes the perform-by id; onNothingSelected keeps the value
				// that configureReportType reset to null.
				app.getWorkingReportType().setPerformBy(uaa.getItem(position).getId());
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		ll.addView(r);
		setBackgroundColor(r, rowCount);
		rowCount++;
	}

	private void addTaskCreateButton(LinearLayout ll) {

		ViewGroup r = (ViewGroup) View.inflate(this, R.layout.detail_edit_row, null);

		TextView nameText = (TextView) r.findViewById(R.id.name);
		nameText.setText("Activity");

		TextView valueText = (TextView) r.findViewById(R.id.value);
		valueText.setText(task);

		LinearLayout right = (LinearLayout) r.findViewById(R.id.right);
		// The button is taken out of the right panel, and the whole panel becomes the tap target
		// with a next arrow.
		right.removeView(r.findViewById(R.id.button));

		ImageView iv = (ImageView) r.findViewById(R.id.right_arrow);
		iv.setImageResource(R.drawable.go_next);

		final LinearLayout ll2 = (LinearLayout) r.findViewById(R.id.right);

		ll2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "add task");

				// The chosen name comes back through onActivityResult with request code
				// GET_TASK_NAME and is applied after resume.
				AddTask.start(ReportEdit.this, false, GET_TASK_NAME);

			}
		});

		ll.addView(r);
		setBackgroundColor(r, rowCount);
		rowCount++;

	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are stored rather than handled here, because save, close and the row rebuild are
		// run only after the base onResume.
		super.onActivityResult(requestCode, resultCode, data);
		
		// wait until we are resumed to process this event
		activityResults.add(new ActivityResult(requestCode, resultCode, data));
	
	}
	
	private void onActivityResultPostResume() {
		for (ActivityResult ar : activityResults) {
			if (ar.requestCode == DetailTypeWrapper.EDIT_DETAILS) {
				// A "quick" extra of "save" saves and one of "close" closes; a missing extra, null
				// data or any other value does nothing.
				if (ar.data != null && ar.data.getStringExtra("quick") != null
						&& ar.data.getStringExtra("quick").equals("save")) {
					save();
				} else if (ar.data != null && ar.data.getStringExtra("quick") != null
						&& ar.data.getStringExtra("quick").equals("close")) {
					close();
				}
			} else if (ar.requestCode == GET_TASK_NAME && ar.resultCode == RESULT_OK) {
			
				task = ar.data.getStringExtra("NAME");
				// addViews runs again so that a row is built with the new task text; the detail
				// value is then read back into the screen.
				addViews();
				core.getDetail().getValue(this);
				Log.d(TAG, "Task:" + task);

				AppOrderApplication app = (AppOrderApplication) getApplication();
				if (app.getWorkingReportType().getTaskXml() != null)
					Log.d(TAG, app.getWorkingReportType().getTaskXml());
			}
		}
		// The list is replaced after the loop instead of being cleared inside it, so the list
		// being iterated is never modified.
		activityResults = new ArrayList<ActivityResult>();
	}

	/**
	 * save and close differ only in setClose false or true: both push screen values into the
	 * detail, stop if proceed returns false, and hand the upload result to
	 * core.setWaitingOnUpload.
	 */
	private void save() {
		Log.i(TAG, "hi save()");
		core.getDetail().setValue(this);
		if (core.getDetail().proceed(this)) {

			AppOrderApplication app = (AppOrderApplication) getApplication();
			app.getWorkingReportType().setClose(false);
			core.setWaitingOnUpload(app.upload(this, new UploadReport(this, app)));
		}
		Log.i(TAG, "bye save()");
	}

	private void close() {
		core.getDetail().setValue(this);
		if (core.getDetail().proceed(this)) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			app.getWorkingReportType().setClose(true);
			core.setWaitingOnUpload(app.upload(this, new UploadReport(this, app)));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		AppOrderApplication app = (AppOrderApplication) getApplication();
		inflater.inflate(R.menu.create_report, menu);
		// Close, camera and the "Save" title on submit appear only when the report type has a
		// save-close activity.
		if (app.getReportType().getSaveCloseActivity() != null) {
			inflater.inflate(R.menu.close_report, menu);
			inflater.inflate(R.menu.camera, menu);
			MenuItem item = menu.findItem(R.id.submit);
			if (item != null)
				item.setTitle("  Save  ");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		Log.i(TAG, "status bar button, resumeComplete=" + resumeComplete);
		boolean handled = true;
		// Until resume has settled, every press is reported as handled but does nothing.
		if (!resumeComplete) return handled;
		int id = i.getItemId();
		if (id == android.R.id.home) {
			if (slidingMenu != null) {
				slidingMenu.toggle();
			} else {
				handled = super.onOptionsItemSelected(i);
			}
		} else if (id == R.id.close) {
			close();
		} else if (id == R.id.quit) {
			Log.d(TAG, "quit pressed");
			finish();
		} else if (id == R.id.camera) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			// Opens the editor of the report type's photo detail; when there is none the press is
			// consumed with no effect.
			DetailTypeWrapper dtw = app.getWorkingReportType().getDetails().findDetailTypeByType("photo");
			if (dtw != null) dtw.editMe(this);
		} else {
			handled = super.onOptionsItemSelected(i);
		}
		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {}

	@Override
	protected void onPause() {
		resumeComplete = false;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "hi resume()");
		AppOrderApplication app = (AppOrderApplication) getApplication();
		
		// Copy-from values are applied to the detail before the base resume and then cleared, so
		// each copy is applied once.
		if (app.getWorkingReportType().getCopyFromReport() != null) {
			DetailTypeWrapper.setValues(core.getDetail(), app.getWorkingReportType().getCopyFromReport());
			app.getWorkingReportType().setCopyFromReport(null);
		}
	
		super.onResume();

		// Queued activity results run only after super.onResume has finished.
		onActivityResultPostResume();
		
		Log.i(TAG, "bye resume()");
		
		setResumeComplete();

	}
	
	private void setResumeComplete() {
		// The handler posts to the looper of the thread that calls onResume, so the flag flips 500
		// ms later on that thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				resumeComplete = true;
			}
		}, 500);
	}

	private void configureReportType(Bundle savedInstanceState) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// Both are cleared before myOnCreate builds the screen, so a previous report's choices are
		// not carried into this one.
		app.getWorkingReportType().setPerformBy(null);
		app.getWorkingReportType().setTaskXml(null);
		myOnCreate(savedInstanceState);
	}

	/**
	 * Restarts LocationService and the working report type, re-sets the report type and its detail
	 * wrappers, rebuilds the screen with no saved state, then calls onResume directly; that rerun
	 * reapplies copy-from values, drains queued results and restarts the 500 ms gate.
	 */
	private BroadcastReceiver mReportListCriteriaChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
		
			if (slidingMenu != null) slidingMenu.reportTypeChanged();
			startService(new Intent(ReportEdit.this, LocationService.class));
			app.getWorkingReportType().start();
			ReportType rt = app.getReportType();
			app.setReportType(rt);
			app.setReportTypeAndDetailWrappers(app.getReportType(), null);
			configureReportType(null);
			onResume();
		}
	};

}
