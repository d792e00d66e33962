/*
 * Shows an About screen: it styles the action bar and places a web fragment, pointed at a fixed
 * page and fitted to it, as the whole content view.
 */
package com.selriria.library.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.WebFragment;

public class About extends SherlockFragmentActivity {

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication appOrderApp = (AppOrderApplication) getApplication();		
		// A non-null saved state means the fragment manager restores the earlier fragment, so
		// adding another would stack a duplicate.
		if (!appOrderApp.wasKilled(this) && savedInstanceState == null) {
			fieldOfficerCore.styleActionBar("About");
			WebFragment newFragment = new WebFragment();
			newFragment.setUrl("http://vendor-site.example/");
			newFragment.setFitPage(true);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, newFragment).commit();
		}
	}
	
}
