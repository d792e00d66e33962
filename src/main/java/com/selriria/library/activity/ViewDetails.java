/*
 * Shows a read-only review of the current working report item. For each detail wrapper it adds
 * every view returned by getReview to the listDetail container, titles the action bar with the
 * item's value text and tints alternate views. Nothing is built when app.wasKilled(this) returns
 * true.
 */
package com.selriria.library.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.detail.DetailTypeWrapper;

public class ViewDetails extends SherlockFragmentActivity {
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppOrderApplication app = ((AppOrderApplication)getApplication());
        if (!app.wasKilled(this)) {
			setContentView(R.layout.list_detail);
			LinearLayout detail = (LinearLayout) findViewById(R.id.listDetail);
			// setPadding takes pixels, so this adds 15 pixels of bottom padding.
			detail.setPadding(0, 0, 0, 15);
			fieldOfficerCore.styleActionBar(app.getWorkingReportType().getCurrent().getValueText(this));
			int i=0;
			for(DetailTypeWrapper d:app.getWorkingReportType().getCurrent().getDetails()) {
				for(View v:d.getReview(this)) {
					// The counter runs across all wrappers, so the alternation carries over from
					// one detail to the next. The first view gets the 0x10000000 tint, the second
					// stays transparent, and so on.
					if (i++%2==0){
						v.setBackgroundColor(0x10000000);
					}
					else{
						v.setBackgroundColor(Color.TRANSPARENT);
					}
					detail.addView(v);
				}
			}
        }
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case android.R.id.home:
	     		finish();
	       		return true;
	     default:
	         return false;
	     }
	 }
}
