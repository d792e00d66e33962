/*
 * Walks the user through choosing, for the current working report type, one record at each level
 * of its chain of owner types, and stores each choice in the working report type's owner list. The
 * screen alternates between a list of owner types and a list of records of the chosen type; a null
 * reports field marks the type list. When there is only one owner type, the screen goes straight
 * to its records. Records at a level after the first are limited to those owned by the record
 * picked one level up. Picking at the last level finishes the screen, and first starts a new
 * report when the create_report extra was given.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Select owning report types and reports and return them in Application's WorkingReportType
 */
public class SelectOwningRecords extends SherlockFragmentActivity {

	private static final String TAG = SelectOwningRecords.class.toString();
	/**
	 * Null while the type list is showing and non-null while records are; the click listener
	 * branches on this.
	 */
	List<Report> reports = null;
	List<ReportType> reportTypes = null;
	/**
	 * Position in reportTypes of the level being chosen; it is also the slot in the owner list
	 * that the next picked record fills.
	 */
	int index = 0;
	/**
	 * Set when the intent carries any create_report extra, whatever its value.
	 */
	boolean createReport = false;
	
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			Log.i(TAG, "onCreate()");
			if (getIntent().getStringExtra("create_report") != null) {
				createReport = true;
			}
			setContentView(R.layout.plain_list);
			ListView list = (ListView) findViewById(android.R.id.list);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					Log.i(TAG, "selection:" + position);
					if (reports != null) {
						recordSelected(position);
					} else {
						reportTypeSelected(position);
					}
				}
			});
	
			// Owner_ holds the owner type's id as a string; that type's name becomes the screen
			// title.
			Long ownerId = Long.parseLong(app.getWorkingReportType().getReportType(this).getOwner_());
			ReportType ownerType = app.getPartialReportType(ownerId);
			fieldOfficerCore.styleActionBar("Select " + ownerType.getName());
			reportTypes = Utilities.getOwners(app, app.getWorkingReportType().getReportType(this));
			
			if (reportTypes.size() == 1) {
				reportTypeSelected(0);
			} else {
				list.setAdapter(new SelectReportTypeAdapter());
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
		AppOrderApplication app = (AppOrderApplication) getApplication();
		WorkingReportType wrt = app.getWorkingReportType();
		// A non-null returnTo means add() swapped in a nested working report type. The previous
		// working report type is restored, and the record list is reloaded from the downloader.
		if (wrt.getReturnTo() != null) {
			app.setWorkingReportType(wrt.getReturnTo());
			wrt.setReturnTo(null);
			wrt.clearOwners();
			// also update our list
			createReportList();
			ListView list = (ListView) findViewById(android.R.id.list);
			BaseAdapter adapter = (BaseAdapter) list.getAdapter();
			adapter.notifyDataSetChanged();
		}		
	}

	private void createReportList() {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		WorkingReportType wrt = app.getWorkingReportType();
		List<Report> owners = wrt.getOwners();
		// Loads every record of the type at index; a null result becomes an empty list.
		ReportType sel = reportTypes.get(index);
		Reports loaded = Downloader.getRecords(this, sel.getId().toString());
		if (loaded == null) {
			reports = new ArrayList<Report>();
		} else {
			reports = loaded.getReports();
		}
		// After the first level, only records owned by the record chosen one level up are kept,
		// matched by id or by uuid: at index 2 the owner is owners[1].
		if (index > 0) {
			List<Report> filteredReports = new ArrayList<Report>();
			Report owner = owners.get(index - 1);
			for (Report r: reports) {
				if (r.getOwningReport() != null && r.getOwningReport().equals(owner.getId())) {
					filteredReports.add(r);
				} else if (r.getOwningReportUuid() != null && r.getOwningReportUuid().equals(owner.getUuid())) {
					filteredReports.add(r);
				}
			}
			reports = filteredReports;
		}
	}
	
	private void reportTypeSelected(int position) {
		Log.i(TAG, "" + position);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		WorkingReportType wrt = app.getWorkingReportType();
		// Clamped to the number of records already chosen, so no level can be skipped: with one
		// owner picked, tapping the fourth type gives index 1.
		index = Math.min(position, wrt.getOwners().size());
		ReportType type = reportTypes.get(index);
		createReportList();
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new SelectReportAdapter());
	}
	
	@SuppressWarnings("unused")
	private void add() {
		Log.i(TAG, "add");
		AppOrderApplication app = (AppOrderApplication) getApplication();
		WorkingReportType wrt = app.getWorkingReportType();
		ReportType sel = reportTypes.get(index);
		app.setWorkingReportType("" + sel.getId());
		WorkingReportType newWrt = app.getWorkingReportType();
		newWrt.setReturnTo(wrt);
		newWrt.setDetails(null);
		newWrt.clearOwners();
		for (int i = 0; i < index; i++) {
			newWrt.getOwners().add(wrt.getOwners().get(i));
		}
		fieldOfficerCore.startNewReport(this);
	}		
	
	private void recordSelected(int position) {
		Report report = reports.get(position);
		Log.i(TAG, report.getCounter());
		AppOrderApplication app = (AppOrderApplication) getApplication();
		List<Report> owners = app.getWorkingReportType().getOwners();
		// Re-choosing an earlier level replaces that slot and drops every deeper choice, since
		// those were filtered by the old owner: with three owners and index 0, slot 0 is set and
		// slots 2 and 1 are removed. Otherwise the list holds exactly index entries because of the
		// clamp, so the record is appended.
		if (owners.size() > index) {
			owners.set(index, report);
			for (int i = owners.size() - 1; i > index; i--) {
				owners.remove(i);
			}
		} else {
			owners.add(report);
		}
		// The last level ends the selection; when a report is to be created, the working report
		// type's details are cleared before the new report starts.
		if (reportTypes == null || index == reportTypes.size() - 1) {
			if (createReport) {
				app.getWorkingReportType().setDetails(null);
				fieldOfficerCore.startNewReport(this);
			}
			finish();
		} else {
			// OK, back to list choosing type
			reports = null;
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(new SelectReportTypeAdapter());
			// The title uses the name of the last type in reportTypes.
			getSupportActionBar().setTitle("Select " + reportTypes.get(reportTypes.size() - 1).getName());
		}
	}
	
	private View getMyView(int i, View view, String text1, String text2) {
		View v = view;
		// Reuses the recycled row when the list passes one; a null text2 hides the second line.
		if (v == null) {
			v = View.inflate(this, R.layout.select_owning_record_row, null);
		}
		((TextView) v.findViewById(R.id.text1)).setText(text1);
		((TextView) v.findViewById(R.id.text2)).setText(text2);
		v.findViewById(R.id.text2_layout).setVisibility(text2 == null ? View.GONE : View.VISIBLE);
		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				ret = true;
				break;
		}							
		return ret;
	}	

	private class SelectReportAdapter extends BaseAdapter {

		
		@Override
		public int getCount() {
			return reports.size();
		}

		@Override
		public Object getItem(int i) {
			return reports.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View ret = getMyView(i, view, reports.get(i).getCounter(), null);
			// Odd rows get a different background from even rows, which stripes the list.
			if (i%2 == 0) {
				ret.setBackgroundColor(0x00000000);
			} else {
				ret.setBackgroundColor(0x10000000);
			}
			return ret;
		}
		
	}

	private class SelectReportTypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return reportTypes.size();
		}

		@Override
		public Object getItem(int i) {
			return reportTypes.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			WorkingReportType wrt = app.getWorkingReportType();
			String s = "";
			// Levels already chosen show the chosen record's counter under the type name, and the
			// others show an empty line.
			if (wrt.getOwners().size() > i) {
				s = wrt.getOwners().get(i).getCounter();
			}
			return getMyView(i, view, reportTypes.get(i).getName(), s);
		}
		
	}
	
}
