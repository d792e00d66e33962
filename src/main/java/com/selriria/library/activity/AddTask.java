/*
 * Records one task against the application's working report. The user picks a task type, which
 * shows or hides the schedule, email, user and note fields, sets due and completed dates through a
 * calendar activity, picks a duration with hour and quarter-hour spinners, and can attach photos.
 * The MODE extra set by start() chooses between two paths. In "CAN_SUBMIT" mode, enter() builds
 * task XML and uploads it with any photos, and the upload-complete broadcast then clears the
 * working report and goes home. In "NO_CAN_SUBMIT" mode, finish() stores the XML on the working
 * report type and returns the task name to the caller.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.activity.detail.DetailPhotos;
import com.selriria.library.detail.Photos;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.TaskType;
import com.selriria.library.domain.UploadTask;
import com.selriria.library.domain.User;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.ActivityResult;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.SubmitResponder;
import com.selriria.library.utility.Utilities;
import com.jasonkostempski.android.calendar.CalendarActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddTask extends SherlockFragmentActivity implements
		SubmitResponder, DetailActivityCoreHolder,
		Progress.ProgressDialogListener {
	/**
	 * Log tag; Class.toString() yields "class " followed by the fully qualified name.
	 */
	private static final String TAG = AddTask.class.toString();
	/**
	 * Both dates are strings in Utilities.SDF format, the same form the calendar activity receives
	 * and returns and that goes into the task XML.
	 */
	private String completedDate;
	private String dueDate;
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	/**
	 * Request codes for the calendar activity; onActivityResultPostResume switches on them to
	 * decide which date and which button to update.
	 */
	static final int SET_DUE_DATE = 0;
	static final int SET_COMPLETED_DATE = 1;
	/**
	 * Extra key under which finish() returns the selected task name in "NO_CAN_SUBMIT" mode.
	 */
	public static final String NAME = "NAME";
	/**
	 * Created on the first camera press when the working report type has no Photos current;
	 * enter() uploads it and uses its count to decide whether there is anything to send.
	 */
	private Photos photos = null;
	/**
	 * Set from the return value of app.upload; the broadcast receiver ignores upload-complete
	 * broadcasts unless this is true, and cancelling the progress dialog clears it.
	 */
	private boolean waitingOnUpload = false;
	/**
	 * Results queued by onActivityResult and applied by onActivityResultPostResume from onResume.
	 */
	List<ActivityResult> activityResults = new ArrayList<ActivityResult>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// When the application reports it was killed, nothing is set up, not even the layout.
		if (!(app.wasKilled(this))) {
			setContentView(R.layout.add_task);
			app.getWorkingReportType().start();
			// The MODE extra is required; every mode check in this class dereferences it directly,
			// so the activity must be launched through start().
			if (getIntent().getStringExtra("MODE").equals("NO_CAN_SUBMIT"))
				findViewById(R.id.photoAdd).setVisibility(View.GONE);

			// Both dates default to today.
			dueDate = Utilities.SDF.format(Calendar.getInstance().getTime());

			((Button) findViewById(R.id.pickDate)).setText(dueDate);
			((Button) findViewById(R.id.pickDate))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(AddTask.this,
									CalendarActivity.class);
							// The current value is passed so the calendar opens on it; the chosen
							// date comes back under the same "date" key.
							intent.putExtra("date", dueDate);
							startActivityForResult(intent, SET_DUE_DATE);
						}

					});

			completedDate = Utilities.SDF.format(Calendar.getInstance()
					.getTime());
			((Button) findViewById(R.id.pickDateCompleted))
					.setText(completedDate);
			((Button) findViewById(R.id.pickDateCompleted))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(AddTask.this,
									CalendarActivity.class);
							intent.putExtra("date",
									completedDate);
							startActivityForResult(intent, SET_COMPLETED_DATE);
						}

					});
			final CheckBox completed = (CheckBox) findViewById(R.id.completed);
			completed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View v = findViewById(R.id.pickDateCompleted);
					// The completed-date button is visible only while Completed is checked.
					v.setVisibility(((CheckBox) view).isChecked() ? View.VISIBLE
							: View.GONE);
				}
			});
			// Matches the button to the checkbox's starting state, because the click listener only
			// runs on later clicks.
			findViewById(R.id.pickDateCompleted).setVisibility(
					completed.isChecked() ? View.VISIBLE : View.GONE);

			findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppOrderApplication app = (AppOrderApplication) getApplication();
					// An existing Photos detail on the working report type is reused; otherwise
					// this activity's own, built from the "photo" detail type, is installed so
					// DetailPhotos edits it.
					if (!(app.getWorkingReportType().getCurrent() != null && app
							.getWorkingReportType().getCurrent() instanceof Photos)) {
						if (photos == null)
							photos = new Photos(app.getReportType()
									.findDetailType("photo"));
						app.getWorkingReportType().setCurrent(photos);
					}
					Intent intent = new Intent(AddTask.this,
							DetailPhotos.class);
					Spinner tasks = (Spinner) findViewById(R.id.names);
					// The selected task's name goes to the photo screen as NOTE; populate() has
					// filled the spinner by the end of onCreate, before any click.
					String note = ((TaskType) tasks.getSelectedItem()).getName();
					intent.putExtra("NOTE", note);
					// The result is queued and handled after resume, where it can trigger a save
					// or a close.
					startActivityForResult(intent, DetailActivityCore.EDIT_DETAILS);
				}
			});
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < 24; i++)
				list.add(i);
			Spinner spinner = (Spinner) findViewById(R.id.hoursSpinner);
			ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
					android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			list = new ArrayList<Integer>();
			// Minutes 0, 15, 30 and 45; fieldsToTaskXml combines them as hours * 60 + minutes, so
			// 2 and 45 give 165.
			for (int i = 0; i < 60; i += 15)
				list.add(i);
			spinner = (Spinner) findViewById(R.id.minutesSpinner);
			adapter = new ArrayAdapter<Integer>(this,
					android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			fieldOfficerCore.styleActionBar("Add Activity");
			populate();
		}
	}

	/**
	 * No DetailActivityCore backs this screen, so holders asking for one get null.
	 */
	@Override
	public DetailActivityCore getCore() {
		return null;
	}

	private void populate() {
		final AppOrderApplication app = (AppOrderApplication) getApplication();

		Spinner tasks = (Spinner) findViewById(R.id.names);
		List<TaskType> list = app.getReportType().getTaskTypes()
				.getTaskTypes();
		// A blank TaskType is inserted at the head of the returned list unless its first entry
		// already has an empty name, so position 0 means "no task".
		if (list.size() > 0 && !list.get(0).getName().equals(""))
			list.add(0, new TaskType());
		final ArrayAdapter<TaskType> ttaa = new ArrayAdapter<TaskType>(this,
				android.R.layout.simple_spinner_item, list);
		ttaa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tasks.setAdapter(ttaa);
		tasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Position 0 is the blank entry, so every task field is hidden.
				if (i == 0)
					findViewById(R.id.fields).setVisibility(View.GONE);
				else {
					findViewById(R.id.fields).setVisibility(View.VISIBLE);
					TaskType tt = ttaa.getItem(i);
					Log.d(TAG, "selected " + tt.getName());
					// Scheduled types show the schedule controls and start uncompleted; all other
					// types are pre-checked as completed.
					findViewById(R.id.schedule_stuff).setVisibility(
							(tt.getSchedule()) ? View.VISIBLE : View.GONE);
					((CheckBox) findViewById(R.id.completed))
							.setChecked(!tt.getSchedule());

					findViewById(R.id.email_)
							.setVisibility(
									((tt.getName().equals("Refer") || tt
											.getName().equals("Email")) ? View.VISIBLE
											: View.GONE));
					((TextView) findViewById(R.id.note)).setText(tt.getNote());
					// The same four-way condition decides in fieldsToTaskXml whether an assignee
					// is read, so the two must change together.
					if ((tt.getSchedule() || tt.getName().equals("Reassign") || tt
							.getName().equals("Refer") || tt.getName().equals(
							"Email"))) {
						addUsers(app, tt);
						findViewById(R.id.users_).setVisibility(View.VISIBLE);
					} else
						findViewById(R.id.users_).setVisibility(View.GONE);
					// Only Email keeps "To:"; scheduled, Reassign and Refer say "Assign To:".
					String label = "To:";
					if ((tt.getSchedule() || tt.getName().equals("Reassign") || tt
							.getName().equals("Refer")))
						label = "Assign To:";
					((TextView) findViewById(R.id.usersLabel)).setText(label);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * Fills the user spinner with the task type's users from the working report type and
	 * preselects the logged-in user by matching ids against the startup data; with no match the
	 * spinner keeps its default selection.
	 */
	private void addUsers(AppOrderApplication app, TaskType tt) {
		Spinner users = (Spinner) findViewById(R.id.users);
		ReportType rt = app.getWorkingReportType().getReportType(this);
		ArrayAdapter<User> uaa = new ArrayAdapter<User>(this,
				android.R.layout.simple_spinner_item, rt.getUsers().getUsers(
						tt));
		uaa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		users.setAdapter(uaa);

		int i = 0;
		for (User user : rt.getUsers().getUsers(tt)) {
			if (user.getId().equals(app.getStartupData().getUser())) {
				users.setSelection(i);
				break;
			}
			i++;
		}
	}

	/**
	 * Collects the form into task XML via Utilities.makeTaskXml; id is the report id when
	 * submitting and null when finish() stores the XML.
	 */
	private String fieldsToTaskXml(String id, boolean close) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		String assignedToId = "";
		Spinner tasks = (Spinner) findViewById(R.id.names);
		TaskType tt = (TaskType) tasks.getSelectedItem();
		Spinner users = (Spinner) findViewById(R.id.users);
		ReportType rt = app.getWorkingReportType().getReportType(this);
		if ((tt.getSchedule() || tt.getName().equals("Reassign")
				|| tt.getName().equals("Refer") || tt.getName().equals("Email"))) {
			int sel = users.getSelectedItemPosition();
			List<User> l = rt.getUsers().getUsers(tt);
			// A position of -1, meaning nothing selected, or one past the list leaves the assignee
			// as the empty string.
			if (sel > -1 && sel < l.size()) {
				User u = l.get(sel);
				assignedToId = u.getId();
			}
		}
		EditText email = (EditText) findViewById(R.id.email);
		CheckBox completed = (CheckBox) findViewById(R.id.completed);
		CheckBox emailNotify = (CheckBox) findViewById(R.id.emailNotify);
		CheckBox textNotify = (CheckBox) findViewById(R.id.textNotify);
		EditText note = (EditText) findViewById(R.id.note);
		Spinner spinner = (Spinner) findViewById(R.id.hoursSpinner);
		Integer hours = (Integer) spinner.getSelectedItem();
		spinner = (Spinner) findViewById(R.id.minutesSpinner);
		Integer minutes = (Integer) spinner.getSelectedItem();

		// Duration is sent in minutes, and the working report type's start value travels with the
		// task.
		return Utilities.makeTaskXml(id, null, tt.getId(), app
				.getStartupData().getUser(), assignedToId, email.getText()
				.toString(), dueDate, completed.isChecked(), completedDate,
				note.getText().toString(), hours * 60 + minutes, app
						.getWorkingReportType().getStarted(), emailNotify
						.isChecked(), textNotify.isChecked());
	}

	/**
	 * Nothing is uploaded when no task is chosen and there are no photos, and the user just goes
	 * home.
	 */
	private void enter(boolean close) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		TaskType tt = (TaskType) ((Spinner) findViewById(R.id.names))
				.getSelectedItem();

		if (tt.getName().equals("") && (photos == null || photos.getQtyPhotos() == 0)) {
			goHome();
		} else {
			String xml = null;
			// The XML is built only for a chosen task, so a photos-only upload sends null XML
			// together with the photos.
			if (!tt.getName().equals(""))
				xml = fieldsToTaskXml(app.getWorkingReportType().getReport()
						.getId(), close);
			app.getWorkingReportType().setClose(false);
			// A true result means completion arrives later as the upload-complete broadcast, which
			// the receiver then acts on.
			waitingOnUpload = app.upload(this, new UploadTask(this, app,
					"task/xmlAdd", xml, photos));
		}
	}

	private void goHome() {
		// CLEAR_TOP with SINGLE_TOP returns to an existing home activity, dropping the activities
		// above it and reusing that instance.
		Intent intent = new Intent(this, Utilities
				.getDefaultHomeClass(this));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void processResponse(String response) {
		// Success is detected by the "<success" prefix; any other response, null included, only
		// shows a toast.
		if (response != null && response.startsWith("<success")) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			Spinner tasks = (Spinner) findViewById(R.id.names);
			TaskType tt = (TaskType) tasks.getSelectedItem();
			Spinner users = (Spinner) findViewById(R.id.users);
			ReportType rt = app.getWorkingReportType().getReportType(this);
			User user = rt.getUsers().getUsers(tt).get(
					users.getSelectedItemPosition());
			String taskId = Utilities.getAttribute("taskId", response);
			String status = Utilities.getAttribute("reportStatus", response);
			// A Reassign counts as reassigned only when the chosen user is not the logged-in user.
			boolean reassigned = (tt.getName().equals("Reassign") && !user
					.getId().equals(app.getStartupData().getUser()));
			// While the report is still new or open and stays with this user, the task's due date
			// is recorded as a DateDetail on the partial report and the report is marked stale;
			// otherwise the report is dropped and the return-here activity is started.
			if ((status.equals("new") || status.equals("open")) && !reassigned) {
				DateDetail dd = new DateDetail(taskId, dueDate, tt.getName());
				app.getWorkingReportType().getReport().setStale(true);
				app.getWorkingReportType().getCurrentPartialReport()
						.getDateDetails().add(dd);
				app.getWorkingReportType().clearDates();
			} else {
				app.getWorkingReportType().removeReport(app.getWorkingReportType().getReport()
						.getId());
				app.getWorkingReportType().setReport(null);
				Intent intent = new Intent(this, app
						.getReturnHere());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			Log.d(TAG, taskId + ", " + status);
			goHome();
		} else
			Toast.makeText(this, "No internet connectivity." + response, Toast.LENGTH_LONG).show();
	}

	@Override
	public void proceed(String reportId) {
		// unused
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Results are only queued here and applied in onResume.
		super.onActivityResult(requestCode, resultCode, intent);
		activityResults.add(new ActivityResult(requestCode, resultCode, intent));
	}

		/**
		 * Handles queued results in arrival order; the first result that is not RESULT_OK stops
		 * the loop, and the queue is emptied either way.
		 */
		public void onActivityResultPostResume() {
		for (ActivityResult ar : activityResults) {
		if (ar.resultCode == RESULT_OK) {
			switch (ar.requestCode) {
				case (SET_DUE_DATE) :
					dueDate = ar.data.getStringExtra("date");
					((Button) findViewById(R.id.pickDate)).setText(dueDate);
					break;
			case (SET_COMPLETED_DATE) :
				completedDate = ar.data.getStringExtra("date");
				((Button) findViewById(R.id.pickDateCompleted))
						.setText(completedDate);
				break;
			case DetailActivityCore.EDIT_DETAILS :
				// Any photo-editing result sets result code 1 for this activity's caller, before
				// the quick action is checked.
				setResult(1);
				if (ar.data != null && ar.data.getStringExtra("quick") != null
					&& ar.data.getStringExtra("quick").equals("save")) {
				Log.d(TAG, "save");
				enter(false);
			} else if (ar.data != null
					&& ar.data.getStringExtra("quick") != null
					&& ar.data.getStringExtra("quick").equals("close")) {
				Log.d(TAG, "close");
				{
					Spinner tasks = (Spinner) findViewById(R.id.names);
							for (int i = 0; i < tasks.getAdapter().getCount(); i++) {
						TaskType tt = (TaskType) tasks.getItemAtPosition(i);
								Log.d(TAG, tt.getName());
						if (tt.getName().trim().equals("Close")) {
							tasks.setSelection(i);
							enter(true);
							break;
						}
					}
				}
			}
				break;
			}
		} else
			break;
		}
		activityResults = new ArrayList<ActivityResult>();
	}

	public static void start(Activity activity, boolean canSubmit,
			int requestCode) {
		Intent intent = new Intent(activity, AddTask.class);
		// The boolean is encoded as the MODE string that the rest of the class compares against.
		intent.putExtra("MODE", (canSubmit ? "CAN_SUBMIT" : "NO_CAN_SUBMIT"));
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered in onResume and unregistered here, so it receives broadcasts
		// only between those two calls.
		unregisterReceiver(mUploadCompleteReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queued results are applied first, so the photo count shown next includes photos just
		// taken in DetailPhotos.
		onActivityResultPostResume();
		if (getIntent().getStringExtra("MODE").equals("CAN_SUBMIT")) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			int photos = 0;
			if (app.getWorkingReportType().getCurrent() != null
					&& app.getWorkingReportType().getCurrent() instanceof Photos)
				photos = ((Photos) app.getWorkingReportType().getCurrent())
						.getQtyPhotos();
			((TextView) findViewById(R.id.photos)).setText(String.format(
							"%d photos", photos));
		}
		registerReceiver(mUploadCompleteReceiver, mUploadCompleteIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getIntent().getStringExtra("MODE").equals("CAN_SUBMIT")) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			// Clears the current detail so a later screen does not pick up this activity's Photos.
			app.getWorkingReportType().setCurrent(null);
		}
	}

	// the result goes back when finishing, one set in onDestroy is lost
	@Override
	public void finish() {
		if (getIntent().getStringExtra("MODE").equals("NO_CAN_SUBMIT")) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			String name = "";
			// The name is the selected item's toString; an empty name stores null XML instead of a
			// task.
			if (((Spinner) findViewById(R.id.names)).getSelectedItem() != null)
				name = ((Spinner) findViewById(R.id.names)).getSelectedItem()
						.toString();
			if (name.equals(""))
				app.getWorkingReportType().setTaskXml(null);
			else
				app.getWorkingReportType().setTaskXml(
						fieldsToTaskXml(null, false));
			Intent data = new Intent();
			data.putExtra(NAME, name);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}

	private BroadcastReceiver mUploadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts arriving after the dialog was cancelled, or when app.upload returned
			// false, are ignored.
			if (waitingOnUpload) {
				String response = intent.getStringExtra("response");
				Log.i(TAG, "got intent " + response);
				if (response == null)
					Toast.makeText(
							AddTask.this,
							"Internet connectivity issue." + response,
							Toast.LENGTH_LONG).show();
				else {
					if (response.startsWith("<success")) {
						AppOrderApplication app = (AppOrderApplication) getApplication();
						Spinner tasks = (Spinner) findViewById(R.id.names);
						TaskType tt = (TaskType) tasks.getSelectedItem();
						// Reassign, Refer and Close remove the report from the working report
						// type; every success clears the working report and opens the return-here
						// activity.
						if (tt.getName().equals("Reassign")
								|| tt.getName().equals("Refer")
								|| tt.getName().equals("Close")) {
							{
								app.getWorkingReportType().removeReport(
										app.getWorkingReportType().getReport()
												.getId());
							}
						}
						{
							app.getWorkingReportType().setReport(null);
						}
						Intent intent_ = new Intent(
								AddTask.this, app
										.getReturnHere());
						intent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent_);
					}
					// Any non-null response, successful or not, ends by going home.
					goHome();
				}
				// The progress dialog is hidden whenever a broadcast arrives while waiting,
				// including the null-response case.
				DialogUtility.hideProgressDialog(AddTask.this);
			}
		}
	};

	private IntentFilter mUploadCompleteIntent = new IntentFilter(
			"com.selriria.intent.UPLOAD_COMPLETE");

	@Override
	public void onCancelProgressDialog(int id) {
		Toast.makeText(this, "Uploading in background..", Toast.LENGTH_SHORT)
				.show();
		// The upload keeps running, but clearing the flag makes the receiver ignore its completion
		// broadcast.
		waitingOnUpload = false;
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu in "NO_CAN_SUBMIT" mode, where the task is
		// returned through finish() instead.
		if (getIntent().getStringExtra("MODE").equals("NO_CAN_SUBMIT"))
			return false;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.create_report, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up finishes the activity, which in "NO_CAN_SUBMIT" mode hands the task back to the
		// caller.
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.quit) {
			onBackPressed();
		} else if (id == R.id.submit) {
			// Submit starts the upload, then still passes the item to fieldOfficerCore and returns
			// its answer.
			enter(false);
			return fieldOfficerCore.onOptionsItemSelected(item);
		} else {
			return fieldOfficerCore.onOptionsItemSelected(item);
		}
		return true;
	}
}
