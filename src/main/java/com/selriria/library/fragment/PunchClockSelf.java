/*
 * Builds a punch-clock form where the current user picks a status and, when the startup data
 * configures them, a job and a task, then submits a punch. The status, job and task spinners are
 * filled from startup data and downloaded record lists. When tasks come from jobs, choosing a job
 * refills the task spinner with only that job's tasks. punch() checks the required choices, writes
 * them back into StartupData, sends the Punch as XML, and waits for a completion broadcast that
 * closes the activity. The user summary row looks up names in the lists the create methods build,
 * so those methods must run first.
 */
package com.selriria.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Punch;
import com.selriria.library.domain.PunchClockStatus;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.domain.User;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class PunchClockSelf extends SherlockFragment  {
	private static final String TAG = PunchClockSelf.class.toString();
	/**
	 * Set from the result of app.upload; it decides whether the completion receiver reacts and
	 * whether onPause/onResume unregister and re-register it.
	 */
	protected boolean waitingOnUpload = false;
	List<PunchClockStatus> statuses;
	List<Report> jobs;
	List<Report> tasks;
	List<Report> filteredTasks;
	ReportType jobReportType;
	ReportType taskReportType;
	/**
	 * Filled by valid() from the spinner choices and read by punch() right after, so valid() must
	 * run before these are used.
	 */
	String jobId = null;
	String taskId = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Status comes first so updateDetails can find the status. Jobs come before tasks because
		// filterTasks reads the job spinner's selection.
		View ret = inflater.inflate(R.layout.punch_clock, container, false);

		AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
		
		createStatusSpinner(app, ret);

		createJobsSpinner(app, ret);
		
		createTasksSpinner(app, ret);
		
		ret.findViewById(R.id.punchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				punch();
			}
		});

		View row = ret.findViewById(R.id.user);
		row.setVisibility(View.VISIBLE);
		StartupData sd = app.getStartupData();
		// The summary row shows the values stored in StartupData, which punch() overwrites on each
		// submit.
		updateDetails(row, sd.getUserRealName(), sd.getStatus(), sd.getJobId(), sd.getTaskId());
			
		return ret;
	}

	private void createStatusSpinner(AppOrderApplication app, View view) {
		statuses = app.getStartupData().getPunchClockStatuses().getPunchClockStatuses();
		ArrayAdapter<PunchClockStatus> statusAdapter = new ArrayAdapter<PunchClockStatus>(getActivity(), R.layout.list_black_text, R.id.list_content, statuses);
		Spinner spinner = (Spinner)view.findViewById(R.id.statuses);
		spinner.setAdapter(statusAdapter);
		// Preselects the status saved in StartupData, so the form opens on the user's current
		// state.
		spinner.setSelection(Utilities.findById(statuses, app.getStartupData().getStatus()));
	}
	
	private void createJobsSpinner(AppOrderApplication app, View view) {
		// With no job configured, the job layout is left as the layout defines it and the jobs
		// list stays unset.
		if (app.getStartupData().getPunchClockJob() != null) {
			view.findViewById(R.id.jobLayout).setVisibility(View.VISIBLE);
			jobReportType = app.findReportType(app.getStartupData().getPunchClockJob());
			((TextView)view.findViewById(R.id.jobName)).setText(jobReportType.getName() + ":");
			jobs = Downloader.getRecords(getActivity(), app.getStartupData().getPunchClockJob()).getReports();
			if (!app.getStartupData().getPunchClockJobRequired()) {
				// An optional job gets a blank first entry, so the user can leave the job unset.
				jobs = addNullReport(jobs);				
			}
			ArrayAdapter<Report> recordAdapter = new ArrayAdapter<Report>(getActivity(), R.layout.list_black_text, R.id.list_content, jobs);
			Spinner spinner = (Spinner)view.findViewById(R.id.jobs);
			spinner.setAdapter(recordAdapter);
			spinner.setSelection(Utilities.findById(jobs, app.getStartupData().getJobId()));			
			// When tasks depend on the job, each job selection (including the first one the
			// spinner reports) refilters the task list from the current view.
			if (taskFromJob(app)) {
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int i, long l) {
						filterTasks(getView());
					}
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						filterTasks(getView());
					}
				});
			}
		}
	}
	
	private boolean taskFromJob(AppOrderApplication app) {
		// The Boolean may be null, so null counts as false rather than being unboxed.
		return (app.getStartupData().getPunchClockTaskFromJob() != null && app.getStartupData().getPunchClockTaskFromJob());
	}
	private void createTasksSpinner(AppOrderApplication app, View view) {
		if (app.getStartupData().getPunchClockTask() != null) {
			tasks = Downloader.getRecords(getActivity(), app.getStartupData().getPunchClockTask()).getReports();
			view.findViewById(R.id.taskLayout).setVisibility(View.VISIBLE);
			taskReportType = app.findReportType(app.getStartupData().getPunchClockTask());
			((TextView)view.findViewById(R.id.taskName)).setText(taskReportType.getName() + ":");
			// Independent tasks are filled once here. Job-linked tasks wait for the job spinner's
			// selection listener.
			if (!taskFromJob(app)) {
				filterTasks(view);
			}
		}
		
	}
	
	/**
	 * Returns a new list with a fresh Report at position 0 as the "none" choice, followed by every
	 * original entry. The list passed in is not modified.
	 */
	private List<Report> addNullReport(List<Report> l) {
		List<Report> ret = new ArrayList<Report>();
		ret.add(new Report());
		ret.addAll(l);
		return ret;
	}
	
	private void filterTasks(View view) {
		// If the job spinner has no adapter (no job configured), the selection is null.
		Report sel = (Report)getSelection(view, R.id.jobs);
		filteredTasks = new ArrayList<Report>();
		AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
		
		// An optional task gets a blank entry at position 0, just as optional jobs do.
		if (!app.getStartupData().getPunchClockTaskRequired()) {
			filteredTasks.add(new Report());
		}
		
		if (!taskFromJob(app)) {
			filteredTasks.addAll(tasks);
		} else {
			// Tasks are kept only when their owning report equals the selected job's id. For
			// example, with job "7" selected and task owners "7", "9" and none, only the first
			// task is kept. A blank job entry matches nothing, which leaves only the optional
			// blank task.
			if (sel != null) {
				for (Report r : tasks) {
					if (r.getOwningReport() == null) {
						Log.i(TAG, "no owner");
					} else {
						if (r.getOwningReport().equals(sel.getId())) {
							filteredTasks.add(r);
						}
					}
				}
			}
		}
		
		ArrayAdapter<Report> recordAdapter = new ArrayAdapter<Report>(getActivity(), R.layout.list_black_text, R.id.list_content, filteredTasks);
		Spinner spinner = (Spinner)view.findViewById(R.id.tasks);
		spinner.setAdapter(recordAdapter);
		// Reselects the stored task if it survived the filter. The chosen position is logged for
		// inspection.
		int off = Utilities.findById(filteredTasks, app.getStartupData().getTaskId());
		Log.i(TAG, "task off:" + off);
		spinner.setSelection(off);
	}
	
	protected boolean valid() {
		boolean ret = false;
		
		Report jobSel = (Report)getSelection(getView(), R.id.jobs);
		AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
		
		// The required checks return false after a toast naming the report type. The job is
		// checked before the task, so only the first missing choice is reported.
		if (app.getStartupData().getPunchClockJobRequired()) {
			if ((jobSel == null) || (jobSel.getId() == null)) {
				Toast.makeText(getActivity(), jobReportType.getName() + " required", Toast.LENGTH_SHORT).show();
				return ret;
			}
		}
	
		Report taskSel = (Report)getSelection(getView(), R.id.tasks);
		
		if (app.getStartupData().getPunchClockTaskRequired()) {
			if ((taskSel == null) || (taskSel.getId() == null)) {
				Toast.makeText(getActivity(), taskReportType.getName() + " required", Toast.LENGTH_SHORT).show();
				return ret;
			}			
		}
		
		
		// Both ids are reset before being read from the selections, so an unset spinner clears any
		// earlier value.
		jobId = null;
		if (jobSel != null) {
			jobId = jobSel.getId();
		}
		
		taskId = null;
		if (taskSel != null) {
			taskId = taskSel.getId();
		}
		
		ret = true;
		
		return ret;
	}
	
	protected void punch() {
		if (valid()) {
			PunchClockStatus pcs = (PunchClockStatus)getSelection(getView(), R.id.statuses);
			AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
			StartupData sd = app.getStartupData();
			// The choices are saved into StartupData before the upload starts. This lets the
			// summary row and the next form reflect them.
			sd.setStatus(pcs.getId());
			sd.setJobId(jobId);
			sd.setTaskId(taskId);
			
			Punch punch = new Punch(sd.getUser(), pcs.getId(), jobId, taskId, app.getLocation());
			Log.i(TAG, punch.toXml());
			
			// The receiver is registered before the upload starts, so a completion broadcast sent
			// quickly is not missed. The action is the package name joined directly to the suffix.
			getActivity().registerReceiver(mUploadCompleteReceiver, new IntentFilter(getActivity().getPackageName() + "INTENT_PUNCH_COMPLETE"));
			waitingOnUpload = app.upload(getActivity(), new UploadPunch(getActivity(), app, "userPunch/xmlCreate", punch.toXml()));
		}
	}
	
	protected BroadcastReceiver mUploadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless an upload is pending. The flag is cleared first, so
			// the body runs once per punch.
			if (waitingOnUpload) {
				waitingOnUpload = false;
				String response = intent.getStringExtra("response");
				Log.i(TAG, "got intent " + response);	
				DialogUtility.hideUploadDialog(getActivity());
				Toast.makeText(getActivity(), "Punch received.", Toast.LENGTH_SHORT).show();
				// Unregisters on completion, which matches the registration made in punch() or
				// onResume.
				getActivity().unregisterReceiver(mUploadCompleteReceiver);
				proceed();				
			}
		}
	};
	
	protected Object getSelection(View view, int id) {
		Spinner spinner = (Spinner)view.findViewById(id);
		return spinner.getSelectedItem();
	}
	
	/**
	 * Finishing the host activity ends the flow after a successful punch.
	 */
	protected void proceed() {
		getActivity().finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// While an upload is pending, the receiver is detached in onPause and attached again here.
		// This keeps registrations balanced across pauses.
		if (waitingOnUpload) {
			getActivity().registerReceiver(mUploadCompleteReceiver, new IntentFilter(getActivity().getPackageName() + "INTENT_PUNCH_COMPLETE"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (waitingOnUpload) {
			getActivity().unregisterReceiver(mUploadCompleteReceiver);
		}
	}
	
	protected void updateDetails(View row, User user) {
		updateDetails(row, user.getName(), user.getStatusId(), user.getJobId(), user.getTaskId());
	}
	
	/**
	 * Fields are cleared before each lookup, so an unknown id leaves them empty rather than
	 * showing stale text.
	 */
	protected void updateDetails(View row, String name, String statusId, String jobId, String taskId) {
		((TextView)row.findViewById(R.id.name)).setText(name);
		PunchClockStatus pcs = findPunchClockStatus(statusId);
		TextView status = (TextView)row.findViewById(R.id.status); 
		status.setText("");
		status.setBackgroundColor(Color.TRANSPARENT);
		if (pcs != null) {
			status.setText(pcs.getName());
			Log.i(TAG, pcs.getColor());
			int color = -1;
			try {
				// Status colors are stored without the leading hash. If parsing fails, color stays
				// -1 and the background stays transparent.
				color = Color.parseColor("#" + pcs.getColor());
			} catch (Exception e) {
			}
			if (color != -1) {
				status.setBackgroundColor(color);
			}
		}	
		
		Report job = findJob(jobId);
		TextView jobTextView = (TextView)row.findViewById(R.id.job);
		jobTextView.setText("");	
		if (job != null) {
			jobTextView.setVisibility(View.VISIBLE);
			// The job and task are shown by their counter, not their name.
			jobTextView.setText(job.getCounter());
		}
		
		Report task = findTask(taskId);
		TextView taskTextView = (TextView)row.findViewById(R.id.task);
		taskTextView.setText("");	
		if (task != null) {
			taskTextView.setVisibility(View.VISIBLE);
			taskTextView.setText(task.getCounter());
		}
	}
	
	private PunchClockStatus findPunchClockStatus(String id) {
		PunchClockStatus ret = null;
		
		// A null or blank id returns null without scanning. Otherwise the first status whose id
		// matches is returned.
		if (id == null|| id.trim().equals("")) {
			return ret;
		}
		
		for (PunchClockStatus r : statuses) {
			if (r.getId().equals(id)) {
				ret = r;
				break;
			}
		}
		
		return ret;
	}
	
	private Report findJob(String id) {
		Report ret = null;
		
		if (id == null|| id.trim().equals("")) {
			return ret;
		}
		
		for (Report r : jobs) {
			// Entries with a null id, such as the blank "none" entry, are skipped.
			if (r.getId() != null && r.getId().equals(id)) {
				ret = r;
				break;
			}
		}
		
		return ret;
	}
	
	private Report findTask(String id) {
		Report ret = null;
		
		if (id == null|| id.trim().equals("")) {
			return ret;
		}
		
		for (Report r : tasks) {
			if (r.getId() != null && r.getId().equals(id)) {
				ret = r;
				break;
			}
		}
		
		return ret;
	}
}
