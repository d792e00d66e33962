/*
 * Report list screen on top of ReportListCore: it sets its layout and report type, and wraps a
 * ReportAdapter in a ReportEndlessAdapter. A tapped row opens ViewReport for that report. The
 * first content comes from one of three paths: a search intent runs its query, a report type with
 * no cached reports runs a search, and otherwise the cached reports and their search text are
 * shown without a new request. update, which the base class calls when the list-updated broadcast
 * arrives, rebinds the adapter and restarts appending. A sliding menu is created only when home
 * screen setting 1 is in effect.
 */
package com.selriria.library.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.adapter.EndlessUpdate;
import com.selriria.library.adapter.ReportAdapter;
import com.selriria.library.adapter.ReportEndlessAdapter;
import com.selriria.library.domain.Report;
import com.selriria.library.fragment.dialog.Progress;

public class ReportList extends ReportListCore implements Progress.ProgressDialogListener, EndlessUpdate {
	private static final String TAG = ReportList.class.toString();
	private ReportEndlessAdapter adapter;
	private boolean cancel;

	// home screen 1 is the report list
	protected boolean isHomeScreen(AppOrderApplication app) {
		return (app.getSettings() != null && app.getSettings().getHomeScreen() != null && app.getSettings()
				.getHomeScreen() == 1) ? true : false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();

		if (!app.wasKilled(this)) {
			setContentView(R.layout.report_list);
			app.setReportType();
			final ListView lv = (ListView) findViewById(android.R.id.list);

			lv.setTextFilterEnabled(true);
			// The activity is passed twice, the second time as the EndlessUpdate that receives
			// appendUpdate calls.
			adapter = new ReportEndlessAdapter(this, this, new ReportAdapter(this, null));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Report report = (Report) adapter.getItem(position);
					// Any non-null "mode" extra, even an empty one, opens the report view-only.
					boolean viewOnly = getIntent().getStringExtra("mode") != null;
					ViewReport.view(ReportList.this, report.getId(), report.getReportType(), Boolean.valueOf(viewOnly));
				}
			});
			app.setReturnHere(ReportList.class);

			fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());
			parentId = getIntent().getStringExtra("parentId");

			Intent intent = getIntent();
			setSearchText("");
			// Hidden here; resultsMsg shows it again whenever the search text is non-blank.
			findViewById(R.id.cancelSearch).setVisibility(View.GONE);

			if (isHomeScreen(app)) slidingMenu = new SlidingMenu(this);

			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				setSearchText(intent.getStringExtra(SearchManager.QUERY));
				search();
			} else if (app.getWorkingReportType(reportTypeId).getReports() == null) {
				Log.d(TAG, "no reports");
				search();
			} else {
				// Cached reports keep the search text they were fetched with, so the header and
				// search box match the list.
				setSearchText(app.getWorkingReportType(reportTypeId).getReports().getSearchText());
				Log.d(TAG, "reports");
				lv.setAdapter(adapter);
				lv.invalidate();
				appendUpdate();
				adapter.notifyDataSetChanged();
			}

			onCreateCommon(savedInstanceState);
		}

	}

	@Override
	protected void update() {
		final ListView lv = (ListView) findViewById(android.R.id.list);
		// Clearing the adapter before setting it again makes the list rebind all its rows.
		lv.setAdapter(null);
		lv.setAdapter(adapter);
		lv.invalidate();
		appendUpdate();
		adapter.restartAppending();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * EndlessUpdate callback: refreshes the header line with the new shown and total counts.
	 */
	public void appendUpdate() {
		resultsMsg();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCancelProgressDialog(int id) {
		// Only raises the flag and shows a short toast; the base search has already started the
		// request.
		cancel = true;
		Toast.makeText(this, "Canceled.", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {}

	@Override
	protected void reportTypeChanged() {
		// Keeps the adapter's report type in step with the id the criteria-changed receiver has
		// just set.
		adapter.setReportTypeId(reportTypeId);
	}
}
