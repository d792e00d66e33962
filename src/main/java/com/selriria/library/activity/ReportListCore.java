/*
 * Shared base for report list screens. onCreate takes the report type id from the intent, or else
 * from the working report type, and registers two receivers whose actions are the package name
 * followed by a fixed suffix. search shows a progress dialog and starts ReportParser's reports
 * task; if the screen is not visible, the search is deferred to onResume through searchOnResume.
 * The list-updated receiver hides the dialog and calls the subclass's update. The criteria-changed
 * receiver may switch the report type, restyles the action bar and searches again. Search text
 * lives in the application object, not in this activity.
 */
package com.selriria.library.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.ReportParser;

public abstract class ReportListCore extends SherlockFragmentActivity {
	public static final String REPORT_TYPE_ID = "REPORT_TYPE_ID";
	private static final String TAG = ReportListCore.class.toString();

	protected MenuItem searchMenuItem;
	protected String parentId = null;
	/**
	 * Built when the field is initialised, with this activity as its owner.
	 */
	protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	protected SlidingMenu slidingMenu = null;
	/**
	 * True only between onResume and onPause; search uses it to decide between running now and
	 * deferring.
	 */
	protected boolean visible = false;
	protected boolean searching = false;
	/**
	 * Set by search while invisible, and consumed and reset by the next onResume.
	 */
	protected boolean searchOnResume = false;
	protected String reportTypeId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();

		if (!app.wasKilled(this)) {
			// An intent extra wins; otherwise the id is taken from the working report type's
			// current report type.
			if (getIntent().getStringExtra(REPORT_TYPE_ID) != null) reportTypeId = getIntent().getStringExtra(
					REPORT_TYPE_ID);
			if (reportTypeId == null) {
				reportTypeId = app.getWorkingReportType().getReportType(this).getId().toString();
			}

			// The suffix is appended with no separator, so a sender must build exactly package
			// name plus "INTENT_REPORT_LIST_CRITERIA_CHANGED".
			registerReceiver(mReportListCriteriaChanged, new IntentFilter(getApplication().getPackageName()
					+ "INTENT_REPORT_LIST_CRITERIA_CHANGED"));

			registerReceiver(mReportListUpdated, new IntentFilter(getApplication().getPackageName()
					+ "INTENT_REPORT_LIST_UPDATED"));

		}

	}

	protected void onCreateCommon(Bundle savedInstanceState) {
		findViewById(R.id.cancelSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		AppOrderApplication app = (AppOrderApplication) getApplication();
		visible = true;
		// Resume searches when a search was deferred or when no reports are cached for this report
		// type.
		if (searchOnResume || app.getWorkingReportType(reportTypeId).getReports() == null) {
			searchOnResume = false;
			search();
		}
	}

	@Override
	protected void onDestroy() {
		// Receivers were registered only in the branch that also sets reportTypeId, so a null id
		// means there is nothing to unregister.
		if (reportTypeId != null) {
			unregisterReceiver(mReportListCriteriaChanged);
			unregisterReceiver(mReportListUpdated);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		searchMenuItem = fieldOfficerCore.addSearchMenu(menu, getSearchText());
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.create_record, menu);
		inflater.inflate(R.menu.refresh, menu);
		return true;
	}

	protected String getSearchText() {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		return app.getSearchText();
	}

	protected void setSearchText(String s) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		app.setSearchText(s);
	}

	protected void createRecord() {
		fieldOfficerCore.createRecord();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		boolean r = true;

		AppOrderApplication app = (AppOrderApplication) getApplication();

		int id = i.getItemId();
		if (id == R.id.createRecord) {
			createRecord();
		} else if (id == R.id.refresh) {
			search();
		} else if (id == R.id.search) {
			SearchView searchView = (SearchView) i.getActionView();
			searchView.setQuery(getSearchText(), false);
		} else if (id == android.R.id.home) {
			// On the home screen Up toggles the sliding menu; elsewhere it closes the screen.
			if (isHomeScreen(app)) {
				slidingMenu.toggle();
			} else {
				finish();
			}
		} else {
			// Unknown items return false so other menu handlers can process them.
			r = false;
		}
		return r;
	}

	@Override
	public void onNewIntent(Intent intent) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		Log.i(TAG, "new intent");
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			setSearchText(intent.getStringExtra(SearchManager.QUERY));
			search();
			searchMenuItem.collapseActionView();
			if (isHomeScreen(app)) slidingMenu.showContent();
		} else if (intent.getStringExtra("RESTART") != null) {
			if (isHomeScreen(app)) slidingMenu = new SlidingMenu(this);
			search();
		}
	}

	/**
	 * When visible, the dialog reads "Loading.." or, for non-blank search text, "Searching.";
	 * searching is cleared as soon as getReportsTask returns, so it blocks only re-entry during
	 * that call, and the dialog is hidden by the list-updated receiver.
	 */
	protected void search() {
		if (!visible) {
			searchOnResume = true;
		} else if (!searching) {
			searching = true;
			String loading = "Loading.";

			if (getSearchText() != null && !getSearchText().trim().equals(""))
				loading = "Searching";
			DialogUtility.showProgressDialog(this, null, loading + ".", "Cancel", DIALOG_CANCEL);
			new ReportParser().getReportsTask(this, getSearchText());
			searching = false;
		}
	}

	protected abstract void update();

	@Override
	public void onBackPressed() {
		// Without a sliding menu back finishes; with one, back finishes only while the menu is
		// showing, and otherwise toggles the menu.
		if (slidingMenu == null) {
			finish();
		} else {
			if (slidingMenu.isMenuShowing()) {
				finish();
			} else {
				slidingMenu.toggle();
			}
		}
	}

	/**
	 * Id passed to the progress dialog; subclasses receive it in onCancelProgressDialog.
	 */
	static final int DIALOG_CANCEL = 0;

	protected abstract boolean isHomeScreen(AppOrderApplication app);

	protected void reportTypeChanged() {}

	@Override
	protected void onSaveInstanceState(Bundle outState) {}
	
	/**
	 * Builds the header, e.g. report type "Jobs" with 20 of 57 loaded gives "Jobs - 20 of 57
	 * results". Search text "pump" adds " - pump" and shows the cancel button. With no cached
	 * reports for the type it reads 0 of 0.
	 */
	protected void resultsMsg() {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		int shown = 0;
		Long total = (long) 0;

		if ((app.getWorkingReportType(reportTypeId) != null) && (app.getWorkingReportType(reportTypeId).getReports() != null)) {
			shown = app.getWorkingReportType(reportTypeId).getReports().getReports().size();
			total = app.getWorkingReportType(reportTypeId).getReports().getQty();
		}

		String page = String.format("%s - %d of %d results", app.getReportType().getName(), shown, total);

		final View cancelSearchButton = findViewById(R.id.cancelSearch);
		cancelSearchButton.setVisibility(View.GONE);

		if (getSearchText() != null && !getSearchText().trim().equals("")) {
			page += " - " + getSearchText();
			cancelSearchButton.setVisibility(View.VISIBLE);
		}

		TextView searchText = (TextView) findViewById(R.id.searchText);
		searchText.setText(page);
	}

	private BroadcastReceiver mReportListCriteriaChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "criteria changed");

			// Without a REPORT_TYPE_ID extra the current type is kept, and only the zone, action
			// bar, menu and results refresh.
			if (intent.getStringExtra("REPORT_TYPE_ID") != null) {
				reportTypeId = intent.getStringExtra("REPORT_TYPE_ID");
				reportTypeChanged();
			}
			Log.i(TAG, reportTypeId);
			AppOrderApplication app = (AppOrderApplication) getApplication();

			fieldOfficerCore.setDefaultZone();
			fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());

			if (slidingMenu != null) slidingMenu.reportTypeChanged();
			search();
		}
	};

	private BroadcastReceiver mReportListUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "list changed");
			// The progress dialog opened by search is hidden here before the subclass rebuilds its
			// list.
			DialogUtility.hideProgressDialog(ReportListCore.this);
			update();
		}
	};
}
