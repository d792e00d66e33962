/*
 * Builds a read-only activity history for one report. onCreate looks up the report whose id comes
 * in the "REPORT_ID" intent extra, inflates one row per activity entry into the listDetail
 * container and tints every other row. The screen is built only when app.wasKilled(this) returns
 * false; otherwise the activity has no content. The home action closes it.
 */
package com.selriria.library.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Report;

public class TaskHistory extends SherlockFragmentActivity {
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppOrderApplication app = ((AppOrderApplication)getApplication());
        if (!app.wasKilled(this)) {
			setContentView(R.layout.list_detail);
			fieldOfficerCore.styleActionBar("Activity History");
			String id = getIntent().getStringExtra("REPORT_ID");
			// The report comes from the application's working report type, keyed by the id passed
			// in the intent.
			Report report =  app.getWorkingReportType().getFullReport(id);
			ViewGroup detailhistory = (LinearLayout) findViewById(R.id.listDetail);
			int i=0;
			for(DateDetail d:report.getActivities()) {
				ViewGroup v = (ViewGroup)View.inflate(this, R.layout.activity, null);
				((TextView)v.findViewById(R.id.name)).setText(d.getName().trim());
				((TextView)v.findViewById(R.id.user)).setText("[" + d.getUser() + "]");
				((TextView)v.findViewById(R.id.date)).setText(d.getDate());
				((TextView)v.findViewById(R.id.completed)).setText(d.getDateCompleted());
				((TextView)v.findViewById(R.id.notes)).setText(d.getNote());
				// The shared row layout's arrow is hidden, since no row here has a click action.
				v.findViewById(R.id.arrow).setVisibility(View.GONE);
				
				// Post-increment test: the first row (i=0) stays transparent and the second (i=1)
				// gets 0x10000000, which is black at alpha 0x10, so rows alternate.
				if (i++%2==0){
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				else{
					v.setBackgroundColor(0x10000000);
				}
				detailhistory.addView(v);
			}
			fieldOfficerCore.setColors();
        }
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case android.R.id.home:
	     		finish();
	       		return true;
	     default:
	         // Returning false leaves other menu items to default handling.
	         return false;
	     }
	 }
}
