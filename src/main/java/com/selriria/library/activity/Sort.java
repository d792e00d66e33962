/*
 * Lists the sort options from WorkingReportType.SORT. When one is tapped, it stores that position
 * as the application's working sort, clears the working reports, broadcasts that the report list
 * criteria changed and closes. The list field is filled in onCreate before the adapter is
 * attached, since the adapter reads it for every count and row. The action bar title shows the
 * current sort through FieldOfficerCore.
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

import java.util.ArrayList;
import java.util.List;

public class Sort extends SherlockFragmentActivity {
	private List<String> list;
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
        if (!app.wasKilled(this)) {
	    	super.setContentView(R.layout.plain_list);
	    	
	    	list = list();

	        ListView lv = (ListView) findViewById(android.R.id.list);
	    	lv.setAdapter(adapter);
	    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AppOrderApplication app = (AppOrderApplication) getApplication();					
					// The tapped position is the sort index, because list() keeps SORT's order.
					// Setting reports to null drops those held under the old sort.
					app.getWorkingReportType().setSort(position);
					app.getWorkingReportType().setReports(null);					
					reportListCriteriaChanged();
		    		finish();
				}
			});
	    	
			fieldOfficerCore.styleActionBar(String.format("Sort [%s]", fieldOfficerCore.getSortString()));
        }
	}

	/**
	 * Item ids are just positions, and each row is a newly inflated plain_row TextView;
	 * convertView is not reused.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView ret = null;
			if (position <= getCount()) {
				ret = (TextView) View.inflate(Sort.this, R.layout.plain_row, null);
				ret.setText(list.get(position));
			}
			return ret;
		}
	};
	  
	/**
	 * Copies each SORT entry's toString() in array order, so list position i is SORT index i.
	 */
	List<String> list() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < WorkingReportType.SORT.length; i++) {
			list.add(WorkingReportType.SORT[i].toString());
		}		
		return list;
	}

	private void reportListCriteriaChanged() {
		Intent intent = new Intent();
		// The suffix is appended directly to the package name with no separator, so receivers must
		// register exactly this concatenated string.
		intent.setAction(getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED");
		sendBroadcast(intent);
	}
	
	/*
	 * menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		// Only the home button is handled; any other item returns false and falls through to
		// default handling.
		boolean retVal = true;
	    switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
	    default:
	    	retVal = false;
	    	break;
	    }
	    return retVal;
	}
}
