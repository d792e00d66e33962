package com.selriria.library.activity.detail;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;

/**
 * The scrolling form of an outline: one or more rows for each of its details
 */
public class DetailList extends DetailActivity {
	/**
	 * The TAG is the class's toString, so log lines read "class com.selriria...DetailList".
	 */
	private static final String TAG = DetailList.class.toString();
	protected int rowCount = 0;

	// rows filled in from a background thread (the address of a Location row)
	private Handler handler = new Handler() {
		// Expects msg.obj to be the TextView to fill and the new text under the "text" key of the
		// message data.
		@Override
		public void handleMessage(Message msg) {
			((TextView) msg.obj).setText(msg.getData().getString("text"));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.list_detail);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// The detail is set only when the app does not report this screen killed; onResume builds
		// no rows while the detail is null.
		if (!app.wasKilled(this)) {
			myOnCreate(savedInstanceState);
		}
	}

	protected void myOnCreate(Bundle savedInstanceState) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		core.setDetail(app.getWorkingReportType().getCurrent());
		Log.d(TAG, "myOnCreate:" + core.getDetail());
	}

	@Override
	protected void onResume() {
		// the detail screens opened from here change values: build the rows again
		if (core.getDetail() != null) {
			addViews();
		}
		super.onResume();
	}

	protected void addViews() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.listDetail);
		// addViews runs on every resume, so old rows are removed and the stripe count restarts at
		// 0.
		ll.removeAllViews();
		rowCount = 0;
		core.addDescription(this, ll);
		for (DetailTypeWrapper dw : core.getDetail().getDetails()) {
			for (View row : dw.getViews(this)) {
				ll.addView(row);
				// The count runs across all wrappers, so stripes alternate over the whole list,
				// not per detail.
				setBackgroundColor(row, rowCount);
				rowCount++;
			}
		}
		Log.d(TAG, "rows:" + rowCount);
	}

	/**
	 * Even rows are transparent and odd rows are 0x10000000, black at alpha 0x10.
	 */
	protected void setBackgroundColor(View row, int index) {
		if (index % 2 == 0) {
			row.setBackgroundColor(Color.TRANSPARENT);
		} else {
			row.setBackgroundColor(0x10000000);
		}
	}

	public Handler getHandler() {
		return handler;
	}
}
