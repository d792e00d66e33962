/*
 * Lets the user pick the current report type from the startup data, with report types on one
 * action bar tab and record types on the other, listing only types the user may create. A single
 * adapter reads reportMode on every call, so switching tabs only flips the flag and notifies the
 * list. Picking a row stores the type on the application, broadcasts the change with the type id,
 * applies colours and closes the screen. The selected tab index is saved when the activity is
 * recreated and restored afterwards.
 */
package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.ReportType;

import java.util.ArrayList;
import java.util.List;

public class SetReportType extends SherlockFragmentActivity {
	
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	/**
	 * True for the Reports tab and false for Records; both the adapter and the click listener
	 * branch on it.
	 */
	private boolean reportMode = true;
	/**
	 * getCount and getItem rebuild the filtered list on each call, so rows always follow the
	 * current tab and the current startup data.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return reportTypes().size();
		}

		@Override
		public Object getItem(int i) {
			return reportTypes().get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			TextView ret = null;
			if (i <= getCount()) {
				// Each row is inflated fresh without reusing the recycled view; the root of
				// plain_row is used directly as the TextView.
				View v = View.inflate(SetReportType.this, R.layout.plain_row, null);
				ReportType rt = (ReportType) getItem(i);
				ret = (TextView)v;
				ret.setText(rt.getName());
			}				
			return ret;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			ActionBar bar = getSupportActionBar();
			setContentView(R.layout.plain_list);
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					if (reportMode) {
						selectReportType(pos);
					} else {
						selectRecordType(pos);
					}
					// The screen closes after any pick on either tab.
					finish();
				}
			});
			// Setup tabs to select reports/records
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			bar.addTab(bar.newTab().setText("Reports").setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					reportMode = true;
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			}));
			bar.addTab(bar.newTab().setText("Records").setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					reportMode = false;
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			}));
			// Restores the tab saved in onSaveInstanceState, falling back to the first tab.
			if (savedInstanceState != null) {
				bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
			}							
			
			// The title shows the current type's type name followed by its name in parentheses.
			fieldOfficerCore.styleActionBar(String.format("%s(%s)", app.getReportType().getTypeName(), app.getReportType().getName()));
			
		}
	}
	
	private List<ReportType> reportTypes() {
		return reportMode ? userReportTypes() : userRecordTypes();
	}

	private List<ReportType> userReportTypes() {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		ArrayList<ReportType> items = new ArrayList<ReportType>();
		for (ReportType rt: app.getStartupData().getUsersReportTypes()) {
			// Only types the user may create are offered; selectReportType and selectRecordType
			// apply the same filter, which keeps click positions aligned with the rows shown.
			if (rt.getMayCreate()) {
				items.add(rt);
			}
		}								
		return items;
	}

	private ArrayList<ReportType> userRecordTypes() {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		ArrayList<ReportType> items = new ArrayList<ReportType>();
		for (ReportType rt: app.getStartupData().getUsersRecordTypes()) {
			if (rt.getMayCreate()) {
				items.add(rt);
			}
		}								
		return items;
	}

	/**
	 * pos indexes a freshly filtered list, which matches the adapter's rows as long as the startup
	 * data has not changed in between. Reports and records differ only in the setColors call.
	 */
	private ReportType selectReportType(int pos) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		app.setReportType(userReportTypes().get(pos));
		reportListCriteriaChanged();
		fieldOfficerCore.setColors(false);
		return app.getReportType();
	}

	private ReportType selectRecordType(int pos) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		app.setReportType(userRecordTypes().get(pos));
		reportListCriteriaChanged();
		fieldOfficerCore.setColors();
		return app.getReportType();
	}
	
	private void reportListCriteriaChanged() {
		Intent i = new Intent();
		// The action is the package name joined to the suffix with no separator, and the new type
		// id travels as a string extra.
		i.setAction(getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED");
		i.putExtra("REPORT_TYPE_ID", ((AppOrderApplication)getApplication()).getReportType().getId().toString());
		sendBroadcast(i);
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the key that onCreate reads back.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

}
