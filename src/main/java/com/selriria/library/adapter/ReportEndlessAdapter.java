/*
 * Wraps a ReportAdapter in the CWAC EndlessAdapter, so that scrolling to the end loads more
 * reports from the server. cacheInBackground fetches the next page into moreReports, starting at
 * the count already shown. appendCachedData then adds that page to the shared list the wrapped
 * adapter reads and calls the EndlessUpdate callback. A spinning throbber row is shown while a
 * page loads.
 */
package com.selriria.library.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.xml.ReportParser;
import com.commonsware.cwac.endless.EndlessAdapter;

import java.util.List;

public class ReportEndlessAdapter extends EndlessAdapter {
    private RotateAnimation rotate = null;

    private static final String TAG = ReportEndlessAdapter.class.toString();

	protected Reports moreReports;
	protected Activity activity;
	protected EndlessUpdate endlessUpdate;
    private View pendingView = null;
    private String parentId = null;
    private String reportTypeId;

	public ReportEndlessAdapter(Activity activity, EndlessUpdate endlessUpdate, ReportAdapter reportAdapter) {
		super(reportAdapter);
		this.reportTypeId = reportAdapter.getReportTypeId();
		this.activity = activity;
		this.endlessUpdate = endlessUpdate;
        // Spins the throbber about its own centre once every 600 ms, repeating without end.
        rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(600);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
	}
	
	@Override
	protected View getPendingView(ViewGroup parent) {
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_row, null);
		
		pendingView = row.findViewById(R.id.detailSelectLayout);
		pendingView.setVisibility(View.GONE);
		
		pendingView = row.findViewById(R.id.throbber);
		pendingView.setVisibility(View.VISIBLE);

		startProgressAnimation();

		return(row);
	}

	@Override
	protected boolean cacheInBackground() {
		boolean retval = false;

		Log.i(TAG, "cacheInBackground()");
		
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();

		if (app.getWorkingReportType(reportTypeId).getReports() == null) {
			Log.i(TAG, "app.getWorkingReportType(reportTypeId).getReports() == null");
		} else {		
			Long total = app.getWorkingReportType(reportTypeId).getReports().getQty();
			// Adding 0l widens the int count to long so it can be boxed as a Long.
			Long downloaded = getWrappedAdapter().getCount() + 0l;
					
			if (downloaded >= total) {
				Log.i(TAG, String.format("%d >= %d", downloaded, total));
			} else {			
				String userid = app.getStartupData().getUser();			
				moreReports = new ReportParser().getReportsFromServer(activity, app, userid, this.getReportAdapter().getReportTypeId(), downloaded, app.getWorkingReportType(reportTypeId).getReports().getSearchText(), parentId);
							
				total = moreReports.getQty();
				retval = (downloaded + moreReports.getReports().size() < total);
				Log.i(TAG, String.format("%d, %d, %d, %b", downloaded, moreReports.getReports().size(), total, retval));
			}
		}

		return(retval);
	}

	@Override
	protected void appendCachedData() {		
		if (moreReports != null) {
			Log.i(TAG, "appendCachedData()");
			
			AppOrderApplication app = (AppOrderApplication) activity.getApplication();
			
			Long total = moreReports.getQty();
			Long downloaded = getWrappedAdapter().getCount() + 0l;
			
			List<Report> reports = app.getWorkingReportType(reportTypeId).getReports().getReports();
			if (downloaded < total) {
				for (Report report : moreReports.getReports()) {
					reports.add(report);
				}
			}
			moreReports = null;
			endlessUpdate.appendUpdate();			
		}
	}

	void startProgressAnimation() {
        if (pendingView != null) {
         pendingView.startAnimation(rotate);
        }
	}

	protected ReportAdapter getReportAdapter() {
		return (ReportAdapter) getWrappedAdapter();
	}

	public String getReportTypeId() {
		return reportTypeId;
	}

	/**
	 * Keeps the wrapped adapter on the same type, because the fetch takes its id from the wrapped
	 * adapter while the list is looked up through this field.
	 */
	public void setReportTypeId(String reportTypeId) {
		this.reportTypeId = reportTypeId;
		getReportAdapter().setReportTypeId(reportTypeId);
	}
}
