/*
 * Lists either zones or scopes for the report list and applies the one tapped. The choice depends
 * on whether the app's report type has a zone record type id: zones are the counters of that zone
 * type's reports read from disk, scopes are the string forms of WorkingReportType.SCOPE. The list
 * is built once in onCreate into the list field, which the adapter reads by position. A tap stores
 * the choice, clears the cached reports, broadcasts the criteria-changed action and closes the
 * screen.
 */
package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;

import java.util.ArrayList;
import java.util.List;

/*
 * Screen for selecting a filter for the report list.
 */
public class Filter extends SherlockFragmentActivity {

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);	
	/**
	 * Filled in onCreate before the adapter is attached; the adapter and the click handler index
	 * it by row position.
	 */
	private List<String> list; 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppOrderApplication app = (AppOrderApplication)getApplication(); 
		if (!app.wasKilled(this)) {
			setContentView(R.layout.plain_list);
			list = list();
			ListView lv = (ListView)findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AppOrderApplication app = (AppOrderApplication)getApplication();  
					// Same test list() uses, so the tapped position is read against the list built
					// by the matching branch.
					if (app.getReportType().getZoneRecordTypeId() != null) {
						zoneSelected(position);
					} else {
						scopeSelected(position);
					}
					// Runs after either branch, so one pick always closes the screen.
					finish();
				}
			});
			// The title wraps the current filter string in brackets, e.g. "Filter [x]".
			this.fieldOfficerCore.styleActionBar(String.format("Filter [%s]", this.fieldOfficerCore.getFilterString()));
		}
	}

	/**
	 * Nullify prior reports and reset ReportList screen
	 * @param position
	 */
	private void zoneSelected(int position) {  // Save the selected value to the report type, where we can use this criteria to get the reports
		AppOrderApplication app = (AppOrderApplication)getApplication();
		ReportType rt =  app.getWorkingReportType().getReportType(this);  
		// The zone is the counter text of the tapped row; the report type is then written to XML
		// so the choice is stored beyond this screen.
		rt.setZone(list.get(position));
		Parser.saveXml(Filter.this, rt);
		app.getWorkingReportType().setReports(null);
		reportListCriteriaChanged();
	}
	
	private void scopeSelected(int position) {
		AppOrderApplication app = (AppOrderApplication)getApplication(); 
		// Scope is stored as the row position, which is an index into SCOPE because scopeList adds
		// entries in array order; tapping the third row stores 2.
		app.getWorkingReportType().setScope(position);
		app.getWorkingReportType().setReports(null);
		reportListCriteriaChanged();
	}
	
	/**
	 * Get a list of zones or a list of scopes to choose from
	 */
	List<String> list() {

		AppOrderApplication app = (AppOrderApplication)getApplication();  
		if (app.getReportType().getZoneRecordTypeId() != null) {
			return zoneList();
		} else {
			return scopeList();
		}
	}
	
	/**
	 * Declare the ListAdapter that we will use to render the list on the screen
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Rows have no separate ids, so the position serves as the id.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			TextView ret = null;
			if (i <= getCount()) {
				ret = (TextView)View.inflate(Filter.this, R.layout.plain_row, null);
				ret.setText(list.get(i));
			}
			return ret;
		}
	};

	private void reportListCriteriaChanged() {
		Intent intent = new Intent();
		// The package name is joined to the suffix with no separator, so any receiver must build
		// the action string the same way.
		intent.setAction(getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED");
		sendBroadcast(intent);
	}
	
	/**
	 * The zones are the counters of the reports of the zone record type
	 */
	List<String> zoneList() {
		AppOrderApplication app = (AppOrderApplication)getApplication(); 
		String zoneId = app.getWorkingReportType().getReportType(this).getZoneRecordTypeId();
		ReportType zoneRt = app.findReportType(zoneId);
		// The zone type id is turned into a string by appending an empty string; reports are read
		// from disk only.
		Reports reports = new ReportParser().getFullReportsFromDisk(this, zoneRt.getId() + "");
		List<String> list = new ArrayList<String>();
		String zone = app.getWorkingReportType().getReportType(this).getZone();
		// One entry per report in the order returned, so a repeated counter appears twice in the
		// list.
		for (Report report :  reports.getReports()) {
			list.add(report.getCounter());
		}
		return list;
	}
	
	List<String> scopeList() {
		List<String> list = new ArrayList<String>();
		for (int i=0; i < WorkingReportType.SCOPE.length; i++) {
			list.add(WorkingReportType.SCOPE[i].toString());  
		}
		return list;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Items other than home return false so they are not consumed here.
		boolean ret = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
		    finish();
		    ret = true;
			break;
	    }
	    return ret;
	}
}
