/*
 * Routes to the configured home screen each time it is created or receives a new intent. proxy
 * reads the home screen setting, defaulting it from a string resource when unset, then starts the
 * buttons menu, report list or report map for result, forwarding this activity's extras, or for
 * value 3 starts a new report directly. When a screen started with HOME_PROXY returns, this
 * activity finishes, so it never stays on the back stack under the real home screen.
 */
package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.UserSettings;

/**
 * 	This is a proxy entry point to the home screen, based on a configured home screen.
 */
public class Home extends SherlockFragmentActivity {
	private static final String TAG = Home.class.toString();
	protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	static final int HOME_PROXY = 0;
	public static final String RESTART = "RESTART";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppOrderApplication app = (AppOrderApplication)getApplication(); 
		if (!app.wasKilled(this)) {
	    	proxy();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// The extras forwarded by proxy come from getIntent(), not from the intent passed to this
		// method.
		proxy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == HOME_PROXY) {
			finish();
		}
	}
	
	private void proxy() {
    	// Get the home screen

		AppOrderApplication app = (AppOrderApplication)getApplication();
		UserSettings settings = app.getSettings();
		if (settings.getHomeScreen() == null) {
			// The default comes from a string resource parsed as an int; a non-numeric value would
			// throw NumberFormatException.
			settings.setHomeScreen(Integer.parseInt(app.getString(R.string.default_home_screen)));
		}
		// Setting values outside 0 to 3 keep this buttons-menu intent.
		Intent intent = new Intent(this, MenuButtons.class);
		switch (settings.getHomeScreen()) {
		case 0: // Buttons
			intent = new Intent(this, MenuButtons.class);
			break;
		case 1: // List
			intent = new Intent(this, ReportList.class);
			break;
		case 2: // Map
			intent = new Intent(this, ReportMap.class);
			break;
		case 3: // New report
			app.getWorkingReportType().setDetails(null);
			fieldOfficerCore.startNewReport(this);
			// Returns before extras are forwarded and before startActivityForResult, so no
			// HOME_PROXY result arrives in this case.
			return;
		}
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivityForResult(intent, HOME_PROXY);
	}
	
}
