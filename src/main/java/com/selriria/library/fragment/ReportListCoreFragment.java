/*
 * Abstract base for fragments that list the reports of one report type, whose id comes from the
 * fragment arguments. Searches use the app-wide search text through ReportParser, and the results
 * arrive as broadcasts. The update receiver reacts only to its own report type id. It either calls
 * the subclass's update() or, when no reports came back, offers a retry alert. A search requested
 * while the fragment is hidden is put off through searchOnResume until onResume. Subclasses supply
 * the view, call onCreateCommon, and implement isHomeScreen and update.
 */
package com.selriria.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.adapter.ReportEndlessAdapter;
import com.selriria.library.domain.Reports;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.ReportParser;

public abstract class ReportListCoreFragment extends SherlockFragment implements AlertCancelAccept.AlertCancelAcceptListener {
    public static final String REPORT_TYPE_ID = "REPORT_TYPE_ID";
    private static final String TAG = ReportListCoreFragment.class.toString();
    /**
     * DIALOG_CANCEL is not read anywhere in this class.
     */
    static final int DIALOG_CANCEL = 0;
    protected String parentId = null;	
    protected FieldOfficerCore fieldOfficerCore;
    protected ReportEndlessAdapter adapter;
    protected String reportTypeId;
    protected MenuItem searchMenuItem;
    protected SlidingMenu slidingMenu = null;
    /**
     * visible is true only between onResume and onPause. search() checks it to decide whether to
     * run now or later.
     */
    protected boolean visible = false;
    protected boolean searchOnResume = false;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		reportTypeId = getArguments().getString(REPORT_TYPE_ID);
				
		fieldOfficerCore = new FieldOfficerCore((SherlockFragmentActivity) getActivity());
		// Both receivers are registered here and removed in onDestroy. They therefore keep
		// listening while the fragment is paused.
		getActivity().registerReceiver(mReportListCriteriaChanged, 
				new IntentFilter(getActivity().getApplication().getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));   	
		getActivity().registerReceiver(mReportListUpdated, 
				new IntentFilter(getActivity().getApplication().getPackageName() + "INTENT_REPORT_LIST_UPDATED"));   	
		setHasOptionsMenu(true);   
		// The base creates no view, so a subclass must inflate and return its own layout.
		return null;
	}
	
	protected void onCreateCommon(Bundle savedInstanceState, View view) {
		
		view.findViewById(R.id.cancelSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the search shares its text with every list, because the text is held by
				// the application.
				setSearchText("");
				search();
			}			
		});
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		visible = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
		visible = true;
		//a null report list has not been loaded yet, so search again
		if ((searchOnResume == true) || (app.getWorkingReportType(reportTypeId).getReports() == null)) {
			// The flag is cleared before searching, so a deferred search runs only once.
			searchOnResume = false;
			search();
		} else {
			if (adapter != null) {
				// Without a new search, the adapter is simply redrawn from the data it already
				// holds.
				adapter.notifyDataSetChanged();
			}
		}

	}
	@Override
	public void onDestroy() {
		try {
			getActivity().unregisterReceiver(mReportListCriteriaChanged);
			getActivity().unregisterReceiver(mReportListUpdated);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public String getSearchText() {
		AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
		return app.getSearchText();
	}
	
	protected void setSearchText(String s) {
		AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
		app.setSearchText(s);
	}
	
	protected void createRecord() {
		fieldOfficerCore.createRecord(reportTypeId);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

		AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();

		int i = item.getItemId();
		if (i == R.id.createRecord) {
			createRecord();
		} else if (i == R.id.refresh) {
			search();
        } else if (i == R.id.search) {
        	SearchView searchView = (SearchView) item.getActionView();
        	// Opening search fills the field with the current shared search text without
        	// submitting it.
        	searchView.setQuery(getSearchText(), false);
        } else if (i == R.id.sort) {
			
		} else if (i == android.R.id.home) {
			// On the home screen, the home button toggles the sliding menu. Elsewhere it closes
			// the activity.
			if (isHomeScreen(app)) {
				slidingMenu.toggle();
			} else {
				getActivity().finish();
			}
		} else {
			// Unhandled items return false so other handlers can process them.
			ret = false;
    	}
        
        return ret;
	}
	
	protected abstract boolean isHomeScreen(AppOrderApplication app);
	
	private BroadcastReceiver mReportListCriteriaChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
        	// A criteria change resets the zone, restyles the action bar with the app name, tells
        	// the menu the report type changed, and then searches again.
        	fieldOfficerCore.setDefaultZone();
			fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());
			if (slidingMenu != null) {
				slidingMenu.reportTypeChanged();
			}
			search();
		}
	};

	private BroadcastReceiver mReportListUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			String id = intent.getStringExtra(REPORT_TYPE_ID);
			
			// Update broadcasts carry the report type id, and the fragment ignores those meant for
			// other lists.
			if ((id != null) && (id.equals(reportTypeId))) {
		        DialogUtility.hideProgressDialog(getActivity());
				AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
				Reports reports = app.getWorkingReportType(reportTypeId).getReports();
				// Null reports after an update are treated as a failed download.
				if (reports == null) {
					// View changes are posted to the UI thread. The alert is shown only if this
					// fragment is the one the user sees.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getView() != null) {
								View v = getView().findViewById(R.id.spinner);
								if (v != null) {
									v.setVisibility(View.GONE);
								}
							}
							if (getUserVisibleHint()) {
								// Accepting this alert calls onAcceptAlertCancelAccept, which
								// retries the search. The id passed here is not checked there.
								DialogUtility.showAlertCancelAccept(ReportListCoreFragment.this, "No Connectivity", "Unable to communicate with the internet.", "Retry", 1);
							}
						}
					});
				} else {
					ReportListCoreFragment.this.update();
				}
			}
		}
	};	
	
	protected void search() {
		if (!visible) {
			searchOnResume = true;
		} else {
			// The result comes back later through the update broadcast, not as a return value.
			new ReportParser().getReportsTask(getActivity(), getSearchText());
		}
	}
	
	protected abstract void update();

	protected void resultsMsg(View view) {
		AppOrderApplication app = (AppOrderApplication)getActivity().getApplication();
		int downloaded = 0;
		// Counts stay zero until reports are loaded. For example, 25 of 140 loaded with search
		// text "pump" reads "<type name> - 25 of 140 results - pump".
		Long total = 0L;
		if ((app.getWorkingReportType(reportTypeId) != null) && (app.getWorkingReportType(reportTypeId).getReports() != null)) {
			downloaded = app.getWorkingReportType(reportTypeId).getReports().getReports().size();
			total = app.getWorkingReportType(reportTypeId).getReports().getQty();
		}
		String page = String.format("%s - %d of %d results",
				app.getWorkingReportType(reportTypeId).getReportType(getActivity()).getName(), 
				downloaded, 
				total);
		View cancelSearchButton = view.findViewById(R.id.cancelSearch);
		if (cancelSearchButton != null) {
			cancelSearchButton.setVisibility(View.GONE);
			// The search text is added and the cancel button shown only when the text is not
			// blank.
			if ((getSearchText() != null) && (!getSearchText().trim().equals(""))) {
				page += " - " + getSearchText();
				cancelSearchButton.setVisibility(View.VISIBLE);
			}
			((TextView)view.findViewById(R.id.searchText)).setText(page);
			view.findViewById(R.id.msg).setVisibility(View.VISIBLE);			
		}
	}
	
	@Override
	public void onCancelAlertCancelAccept(int id) {
	}
	
	@Override
	public void onAcceptAlertCancelAccept(int id) {
		search();
	}
}
