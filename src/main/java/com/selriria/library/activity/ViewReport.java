/*
 * Shows one report's fields and its dated activities as rows in a list. The report comes either
 * from the full-report cache in the application's working report type or from the server on a
 * background thread. Worker threads hand their results back through mHandler posts or
 * runOnUiThread, and mCreateView and mNoInternet are the two posted outcomes of a download. The
 * screen shares state with the rest of the app through AppOrderApplication, which holds the
 * working report type, the current report and a pending return-to target. When a downloaded report
 * belongs to a different report type, the working type is swapped and the old one is kept so that
 * restoreData can put it back on select or destroy.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.DateDetails;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.DeleteDialog;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.DateDetailsParser;
import com.selriria.library.xml.ReportParser;

/**
 * Acts as the listener for three dialogs: cancelling the progress dialog, confirming deletion, and
 * the retry alert shown when a delete finds no connectivity.
 */
public class ViewReport extends SherlockFragmentActivity implements Progress.ProgressDialogListener, DeleteDialog.DeleteDialogListener, AlertCancelAccept.AlertCancelAcceptListener
{
	/**
	 * Class.toString adds a "class " prefix to the fully qualified name, so log tags look like
	 * "class com.selriria...".
	 */
	private static final String TAG = ViewReport.class.toString();
	public static final String REPORT_TYPE_ID = "reportTypeId";
	public static final String REPORT_ID = "reportId";
	/**
	 * VIEW_ONLY, SELECT_REPORT and EDIT_REPORT are read with getStringExtra and
	 * Boolean.parseBoolean, so callers must put the String "true". A missing extra, or one stored
	 * as a boolean, yields false.
	 */
	public static final String VIEW_ONLY = "viewOnly";
	public static final String SELECT_REPORT = "SELECT_REPORT";
	public static final String EDIT_REPORT = "EDIT_REPORT";
	/**
	 * Id given to the retry alert and matched in onAcceptAlertCancelAccept to repeat the delete.
	 */
	private static final int DIALOG_DELETE_NO_CONNECTIVITY = 1;

	/**
	 * Set by downloadReportTask, either from the cache or on the worker thread, and read by
	 * createView, onResume and the parent-row click.
	 */
	private Report report;
	private String reportId;
	private String reportTypeId;
	private Boolean viewOnly = false;
	private Boolean selecting = false;
	private Boolean editing = false;
	/**
	 * Cleared in onDestroy; the download thread checks it so it posts nothing to a destroyed
	 * screen.
	 */
	private boolean running = true;
	/**
	 * Keeps downloadReportTask from starting a second download while one is running.
	 */
	private boolean downloading = false;
	/**
	 * Created while the activity is being constructed on the main thread, so posted runnables run
	 * on the UI thread.
	 */
	final Handler mHandler = new Handler();
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	/**
	 * Holds the working type replaced by switchReportType; non-null means restoreData still has to
	 * put it back.
	 */
	private WorkingReportType saveWorkingReportType = null;
	
	/**
	 * Closes the loading dialog and shows a non-cancelable alert whose OK button only dismisses
	 * it, leaving the screen in place.
	 */
	final Runnable mNoInternet = new Runnable()
	{
		@Override
		public void run() 
		{			
			DialogUtility.hideProgressDialog(ViewReport.this);
			AlertDialog.Builder builder = new AlertDialog.Builder(ViewReport.this);
			builder.setMessage("No internet connectivity.")
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			{
				
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	final Runnable mCreateView = new Runnable()
	{
	    public void run() 
	    {
	    	DialogUtility.hideProgressDialog(ViewReport.this);
            createView();
	    }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		AppOrderApplication app = (AppOrderApplication) getApplication();
		
		// Setup runs only when wasKilled returns false; otherwise no layout is set and no download
		// starts.
		if (!app.wasKilled(this))
		{
	        downloading = false;
	        viewOnly = Boolean.parseBoolean(getIntent().getStringExtra(ViewReport.VIEW_ONLY));
	        selecting = Boolean.parseBoolean(getIntent().getStringExtra(SELECT_REPORT));
	        editing = Boolean.parseBoolean(getIntent().getStringExtra(EDIT_REPORT));
	        
	        setContentView(R.layout.report_detail);
	        
	        reportId = getIntent().getStringExtra(REPORT_ID);
	        reportTypeId = getIntent().getStringExtra(REPORT_TYPE_ID);
	
	    	// load the report from memory or the server and show it
	    	downloadReportTask(reportId);                       	
	    	
	    	// Called again at the end of createView, after the rows exist.
	    	fieldOfficerCore.setColors();
		}
    }

    /**
     * Rebuilds the whole list from report, which must already be loaded. The index counter makes
     * the rows alternate between transparent and a faint translucent black.
     */
    private void createView()
    {
    	ViewGroup listDetail = (LinearLayout) findViewById(R.id.listDetail);
    	
    	// Clearing first lets createView run again, after a download or a return in onResume,
    	// without duplicating rows.
    	listDetail.removeAllViews();
    	int index = 0;

		AppOrderApplication app = (AppOrderApplication) getApplication();
		app.getWorkingReportType().setReport(report);

    	// A report with a parent gets a leading shaded row. Its button is replaced by an arrow,
    	// and tapping it opens the parent in a new view-only ViewReport.
    	if (report.getParentId() != null)
    	{
    		ViewGroup row = (ViewGroup) View.inflate(this, R.layout.detail_edit_row, null);
			((TextView) row.findViewById(R.id.name)).setText(report.getParentType());
			TextView value = (TextView) row.findViewById(R.id.value);
			value.setText(report.getParentName());
			row.setBackgroundColor(0x10000000);
			listDetail.addView(row);
			
			ViewGroup right = (ViewGroup) row.findViewById(R.id.right);
			right.removeView(row.findViewById(R.id.button));
			ImageView iv = (ImageView) row.findViewById(R.id.right_arrow);
			iv.setImageResource(R.drawable.go_next);
			LinearLayout ll = (LinearLayout) row.findViewById(R.id.row);
			
			ll.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					Log.d(TAG, report.getParentId());
					// This report's type id is passed as the parent's reportTypeId.
					ViewReport.view(ViewReport.this, report.getParentId(), report.getReportType(), true);
					
				}
			});    		    	
    	}
    	
    	// list the detail fields (each in a row)
    	for (DetailTypeWrapper dw : report.getDetailWrappers().getDetails())
    	{
    		// One wrapper may return several views. index advances per wrapper, so all its views
    		// share a shade. For example, wrapper 0's views are transparent and wrapper 1's are
    		// shaded.
    		for (View view : dw.getReview(this))
    		{
    			if (index % 2 == 0)
    			{
    				view.setBackgroundColor(Color.TRANSPARENT);
    			}
    			else
    			{
    				view.setBackgroundColor(0x10000000);
    			}
    			
    			listDetail.addView(view);
    		}
    		index++;
    	}

    	
    	// list the activities (each in a row)
    	if (report.getDateDetails().size() > 0)
    	{
			// Activities go into the same listDetail container, after a bar row. index carries on
			// from the fields, so the stripes continue.
			final LinearLayout ll = (LinearLayout) findViewById(R.id.listDetail);
			final ViewGroup line = (ViewGroup) View.inflate(this, R.layout.edit_details_activities_bar, null);
			
			ll.addView(line);
			
			for (final DateDetail dd : report.getDateDetails())
			{
				final ViewGroup row = (ViewGroup) View.inflate(this, R.layout.activity, null);
				
				((TextView) row.findViewById(R.id.name)).setText(dd.getName().trim());
				((TextView) row.findViewById(R.id.date)).setText(dd.getDate());
				// The completed part of the activity layout is hidden on this screen.
				row.findViewById(R.id.completed_l).setVisibility(View.GONE);
				((TextView) row.findViewById(R.id.notes)).setText(dd.getNote());
				
    			if (index % 2 == 0)
    			{
    				row.setBackgroundColor(Color.TRANSPARENT);
    			}
    			else
    			{
    				row.setBackgroundColor(0x10000000);
    			}
				
				index++;
				
				// Tapping an activity makes it the working type's task and opens PerformTask.
				row.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View view) 
					{
						AppOrderApplication app = (AppOrderApplication) getApplication();
						app.getWorkingReportType().setTask(dd);
						PerformTask.start(ViewReport.this);							
					}
				});    		    	
				
				ll.addView(row);
				
			}
    	}
    	
    	// The action bar title shows the report's counter.
    	getSupportActionBar().setTitle(report.getCounter());
    	fieldOfficerCore.setColors();
    }
	@Override
	protected void onDestroy()
	{
		// The saved report type is restored before the activity is torn down. running is cleared
		// afterwards, so a download still in flight drops its result.
		restoreData();
		super.onDestroy();
		running = false;
	}
	
	/**
	 * Runs only once per switch, because it nulls saveWorkingReportType after restoring it.
	 */
	private void restoreData()
	{
		if (saveWorkingReportType != null)
		{
			AppOrderApplication app = (AppOrderApplication) getApplication();
			Log.d(TAG, "Setting report type:" + saveWorkingReportType.getReportType(this).getId());
			app.setReportType(saveWorkingReportType.getReportType(this));
			saveWorkingReportType = null;
		}
	}
	
	/**
	 * Called from the download thread with the downloaded report's type id, which must parse as a
	 * long. It saves the current working type and installs the partial type for that id.
	 */
	private void switchReportType(String reportId)
	{
		AppOrderApplication app = (AppOrderApplication) getApplication();
		saveWorkingReportType = app.getWorkingReportType();
		app.setReportType(app.getPartialReportType(Long.parseLong(reportId)));
	}
		
	/**
	 * A stale current report is dropped from the cache and downloaded again. A pending return-to
	 * target first runs its process with this report, then is cleared and made the working type,
	 * and the list is rebuilt.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (app.getWorkingReportType().getReport() != null && app.getWorkingReportType().getReport().isStale())
		{
			app.getWorkingReportType().removeFullReport(reportId);
			downloadReportTask(reportId);						
		}
		WorkingReportType  returnTo = app.getWorkingReportType().getReturnTo();
		if (returnTo != null)
		{
			if (app.getWorkingReportType().getReturnToProcess() != null)
			{
				app.getWorkingReportType().getReturnToProcess().doIt(app, report);
			}
			app.getWorkingReportType().setReturnTo(null);
			app.setWorkingReportType(returnTo);
			createView();
		}
	}
	
	public static void view(Activity activity, String reportId, String reportTypeId)
	{
		view(activity, reportId, reportTypeId, false);
	}
	
	/**
	 * viewOnly is sent as the String "true" or "false" to match the parseBoolean read in onCreate.
	 */
	public static void view(Activity activity, String reportId, String reportTypeId, Boolean viewOnly)
	{
    	Intent intent = null;
    	intent = new Intent(activity, ViewReport.class);
    	intent.putExtra(ViewReport.REPORT_ID, reportId);
    	intent.putExtra(ViewReport.REPORT_TYPE_ID, reportTypeId);
    	intent.putExtra(ViewReport.VIEW_ONLY, viewOnly.toString());
    	activity.startActivity(intent);
	}

	
	private void downloadReportTask(final String downloadId)
	{
		if (!downloading)
		{
			AppOrderApplication app = (AppOrderApplication) getApplication();
			
			// do we have this report in memory?
			if (app.getWorkingReportType().getFullReport(downloadId) != null && !app.getWorkingReportType().getFullReport(downloadId).isStale())
			{
				Log.d(TAG, "have it in memory");
				report = app.getWorkingReportType().getFullReport(downloadId);
				app.getWorkingReportType().setReport(report);
				mHandler.post(mCreateView);
				// In edit mode the screen hands over to editing at once and finishes.
				if (editing)
				{
					edit();
				}
			}
			else
			{
				Log.d(TAG, "downloading it");
				DialogUtility.showProgressDialog(this, null, "Loading.", "Cancel", 0);
				Thread downloadThread = new Thread()
				{
				    public void run() 
				    {
				    	downloading = true;
	            	    AppOrderApplication app = (AppOrderApplication) getApplication();
				    	// A null result from the server is treated as no connectivity.
				    	report = new ReportParser().getReportFromServer(ViewReport.this, downloadId);
	
				    	if (running)
				    	{				    	
					    	if (report == null)
					    	{
					    		mHandler.post(mNoInternet);
					    	}
					    	else
					    	{
					    		// The report's type id is a String, so the working type's numeric
					    		// id is concatenated with "" before comparing.
					    		if (!report.getReportType().equals(app.getWorkingReportType().getReportType(ViewReport.this).getId() + ""))
					    		{
					    			switchReportType(report.getReportType());
					    		}
					    		
					    		// Detail wrappers are built from the report type's detail
					    		// definition, then the report is cached under its id and made
					    		// current.
					    		ReportType rt = app.getReportTypes().get(report.getReportType()).getReportType(ViewReport.this);
					    		report.setDetailWrappers(DetailTypeWrapper.factory(rt.getDetailType(), report, ViewReport.this));
					    		app.getWorkingReportType().addFullReport(report.getId(), report);
					    		app.getWorkingReportType().setReport(report);
			    		        Log.d(TAG, "downloaded report:" + report.getId());
			    		        mHandler.post(mCreateView);
					    	}
					    	downloading = false;
					    	// Edit mode continues only if the download produced a report.
					    	if (editing && report != null)
					    	{
					    		edit();
					    	}
				    	}
				    }				
				};
				downloadThread.start();
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	MenuInflater inflater = getSupportMenuInflater();
    	// Selection mode shows only the select menu.
    	if (selecting)
    	{
    		inflater.inflate(R.menu.select_report, menu);
    	}
    	else
    	{
    		AppOrderApplication app = (AppOrderApplication) getApplication();
        	// The delete item appears only when the report type enables mobile deletion; a null
        	// setting counts as disabled.
        	if (reportTypeId != null)
        	{
        		ReportType rt = app.getReportTypes().get(reportTypeId).getReportType(this);
        		Boolean mobileCanDelete = rt.getEnableMobileRecordDeletion();
        		if (mobileCanDelete != null && mobileCanDelete)
        		{
        			inflater.inflate(R.menu.delete, menu);
        		}
        	}
        	
    		inflater.inflate(R.menu.view_report, menu);
        	
        	// History is removed for types that are not task-based. Adding an activity is removed
        	// when visiting a parent or when the report type has no task types.
        	if (!app.getWorkingReportType().getReportType(this).getTaskBased())
        	{
        		menu.removeItem(R.id.history);
        	}
        	if (app.isVisitingParent() || app.getReportType().getTaskTypes() == null)
        	{
        		menu.removeItem(R.id.activity);
        	}
    	}
    	return true;
    }

    /**
     * Requires the report to be in the full-report cache under reportId. It makes that report's
     * type the working type, starts its detail flow, returns RESULT_OK with the original intent
     * and closes this screen.
     */
    private void edit()
    {
    	AppOrderApplication app = (AppOrderApplication) getApplication();
    	Report report = app.getWorkingReportType().getFullReport(reportId);
    	app.setWorkingReportType(report.getReportType());
		app.getWorkingReportType().start();
		app.getWorkingReportType().setReport(report);
		app.getWorkingReportType().setDetails(report.getDetailWrappers());
		app.getWorkingReportType().setCurrent(report.getDetailWrappers());
		app.getWorkingReportType().getCurrent().start(ViewReport.this);
		Intent returnIntent = getIntent();
        setResult(RESULT_OK, returnIntent);
        finish();				    	
    }
    /**
     * Fetches the report's activity history off the UI thread. A null result shows the no-internet
     * alert; otherwise the activities are stored on the report and TaskHistory opens.
     */
    private void showActivities()
    {
    	DialogUtility.showProgressDialog(this, null, "Loading...", "Cancel", -1);							    	
    	Thread activitiesThread = new Thread()
    	{
    		public void run()
    		{
    			AppOrderApplication app = (AppOrderApplication) getApplication();
            	Report report = app.getWorkingReportType().getFullReport(reportId);
        	    DateDetails dds = new DateDetailsParser().getActivitiesFromServer(ViewReport.this, report.getId());
        	    if (dds == null) {
        	    	mHandler.post(mNoInternet);
        	    	return;
        	    }
        	    report.setActivities(dds.getDateDetails());                	    
        	    Intent intent = new Intent(ViewReport.this, TaskHistory.class);
        	    // The id goes under the literal key "REPORT_ID", not this class's REPORT_ID
        	    // constant, whose value is "reportId".
        	    intent.putExtra("REPORT_ID", reportId);
        	    startActivity(intent);
        	    DialogUtility.hideProgressDialog(ViewReport.this);
    		}
    	};
    	activitiesThread.start();    
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean handled = true;
        
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            this.finish();
        }
        else if (itemId == R.id.activity) 
        {
	    	// Request code 300 is the one onActivityResult checks.
	    	AddTask.start(this, true, 300);
	    }    
        else if (itemId == R.id.deleteReport) 
        {
        	deleteReport();
        }
        else if (itemId == R.id.edit) 
        {
        	edit();
        }
        else if (itemId == R.id.history) 
        {
        	showActivities();
        }
        else if (itemId == R.id.select) 
		{
		    // Select and cancel both return RESULT_OK; the caller tells them apart by the "code"
		    // extra.
		    Intent intent = new Intent();
		    intent.putExtra("code", "selected");
		    restoreData(); // the caller goes on with its own report type before this screen is destroyed
		    setResult(RESULT_OK, intent);
		    finish();			
		}
        else if (itemId == R.id.cancel) 
		{
		    Intent intent = new Intent();
		    intent.putExtra("code", "canceled");
		    setResult(RESULT_OK, intent);
		    finish();			
		}
        else
        {
            handled = false;
        }
        return handled;
    }

    private void deleteReport()
    {
        FragmentManager fm = getSupportFragmentManager();
        // Confirming the dialog calls back into onDeleteDialogDelete.
        DeleteDialog deleteDialog = new DeleteDialog(this);
        deleteDialog.show(fm, "");
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only results from AddTask, request 300, are handled. Result code 1 closes this screen
    	// unless a return-to target is pending, which onResume then handles. Any other result
    	// closes it only when it carries a "submit" extra.
    	if (requestCode == 300) 
    	{
    		if (resultCode == 1)
    		{
            	AppOrderApplication app = (AppOrderApplication) getApplication();
            	WorkingReportType returnTo = app.getWorkingReportType().getReturnTo();
            	if (returnTo == null)
            	{
            		finish();
            	}
    		}
    		else if (data != null && data.getStringExtra("submit") != null)
			{
				finish();
			}		
    	}

    }
       

	  
	@Override
	public void onCancelProgressDialog(int id) 
	{
		// Cancelling the loading dialog gives up on the screen.
		Toast.makeText(this, "Cancelled.", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onDeleteDialogDelete() 
	{
		// The spinner stays visible while the server delete runs on a worker thread.
		findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		
		Thread thread = new Thread()
		{
			public void run()
			{
				final String response = new ReportParser().deleteReport(ViewReport.this, reportId);
				
				// Only the exact response "OK" counts as success. The report is removed from the
				// working type's list, and a broadcast named with the package name followed
				// directly by INTENT_REPORT_LIST_UPDATED is sent.
				if (response != null && response.equals("OK"))
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
					    	AppOrderApplication app = (AppOrderApplication) getApplication();
							Report r = app.getWorkingReportType(reportTypeId).findReport(reportId);
							if (r != null)
							{
								app.getWorkingReportType(reportTypeId).getReports().getReports().remove(r);
								Intent intent = new Intent();
								intent.setAction(getPackageName() + "INTENT_REPORT_LIST_UPDATED");
								sendBroadcast(intent);
							}
			    	    	// Result code 1 tells the caller the report was deleted.
			    	    	setResult(1);
			    			finish();
			    			findViewById(R.id.spinner).setVisibility(View.GONE);
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							findViewById(R.id.spinner).setVisibility(View.GONE);
							// A null response offers a Retry alert. Any other response is split on
							// ":" and used as the title and message only when it has exactly two
							// parts. For example, "Denied:Not allowed" gives title "Denied", while
							// "a:b:c" falls back to "Error" / "Unspecified error.".
							if (response == null)
							{
								DialogUtility.showAlertCancelAccept(ViewReport.this, "No Connectivity", "Unable to communicate with the internet.", "Retry", DIALOG_DELETE_NO_CONNECTIVITY);
							}
							else
							{
								String title = "Error";
								String msg = "Unspecified error.";
								String parts[] = response.split(":");
								if (parts.length == 2)
								{
									title = parts[0];
									msg = parts[1];
								}
								DialogUtility.showAlertOk(ViewReport.this, title, msg, -1, true);
							}
						}
					});
				}
			}
		};
		thread.start();
	}

	@Override
	public void onCancelAlertCancelAccept(int id) 
	{
		
	}

	/**
	 * Accepting the retry alert runs the whole delete again.
	 */
	@Override
	public void onAcceptAlertCancelAccept(int id) 
	{
		switch (id)
		{
			case DIALOG_DELETE_NO_CONNECTIVITY:
				onDeleteDialogDelete();
				break;
		}
	}

}
