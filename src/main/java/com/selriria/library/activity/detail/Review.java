/*
 * Ends a wizard with a read-only summary of every detail of the working report type. Each wrapper
 * supplies its own review views. All rows go into one list, and their shading alternates across
 * wrapper boundaries. The options menu is filled from create_report.
 */
package com.selriria.library.activity.detail;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;

/**
 * The end of a wizard: everything entered, read only, then submit
 */
public class Review extends DetailActivity {
	private static final String TAG = Review.class.toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.list_detail);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.listDetail);
			int i = 0;
			for (DetailTypeWrapper dw : app.getWorkingReportType().getDetails().getDetails()) {
				for (View v : dw.getReview(this)) {
					// The counter i runs over every row of every wrapper, so the stripes continue
					// across wrappers. The first row (i = 0) is transparent, the second gets the
					// faint dark tint, and so on.
					v.setBackgroundColor(i++ % 2 == 0 ? Color.TRANSPARENT : 0x10000000);
					ll.addView(v);
				}
			}
			Log.d(TAG, "review rows:" + i);
		}
	}

	// submit and quit are handled by the core
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.create_report, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
}
