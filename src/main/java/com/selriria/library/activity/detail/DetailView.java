/*
 * Shows one detail alone on a screen. After the shared setup loads the list_detail layout, it
 * stacks the current detail's own views in listDetail and then has the core add the description to
 * that same layout. Nothing is built when the application reports that it was killed.
 */
package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;

/**
 * One simple detail on its own screen (a wizard step)
 */
public class DetailView extends DetailActivity {
	private static final String TAG = DetailView.class.toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.list_detail);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			Log.d(TAG, "detail:" + core.getDetail());
			LinearLayout ll = (LinearLayout) findViewById(R.id.listDetail);
			for (View v : core.getDetail().getViews(this)) {
				ll.addView(v);
			}
			core.addDescription(this, ll);
		}
	}
}
