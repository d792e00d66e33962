/*
 * Base for the detail screens of a report. It checks that the app state survived, then hands each
 * lifecycle step, the menu and activity results to a DetailActivityCore. Subclasses pass their own
 * layout through the two-argument onCreate.
 */
package com.selriria.library.activity.detail;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.DetailActivityCore;

public class DetailActivity extends SherlockFragmentActivity implements DetailActivityCoreHolder {
	protected DetailActivityCore core = new DetailActivityCore(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, -1);
	}

	public void onCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			core.onCreate(layout);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The detail is null when onCreate skipped the core after a restart, so the core's
		// lifecycle calls are skipped too.
		if (core.getDetail() != null) {
			core.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (core.getDetail() != null) {
			core.onPause();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return core.getDetail() != null && core.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return core.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		core.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The detail gets the back press first, and the normal back behaviour runs only if the
		// detail does not take it.
		if (core.getDetail() == null || !core.getDetail().interceptBackButton(this, false)) {
			super.onBackPressed();
		}
	}

	public DetailActivityCore getCore() {
		return core;
	}
}
