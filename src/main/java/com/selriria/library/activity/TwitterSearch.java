/*
 * Shows a TwitterFragment full-screen and passes it the SEARCH extra as an argument. Three
 * optional intent extras restyle the activity: TITLE sets the action bar title, COLOR the window
 * background and ALPHA that background's alpha. Setup is skipped when app.wasKilled(this) returns
 * true.
 */
package com.selriria.library.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.TwitterFragment;

public class TwitterSearch extends SherlockFragmentActivity {
	public static final String SEARCH = "SEARCH";
	public static final String TITLE = "TITLE";
	public static final String ALPHA = "ALPHA";
	public static final String COLOR = "COLOR";
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppOrderApplication app = ((AppOrderApplication)getApplication());
        if (!app.wasKilled(this)) {
	        if (getIntent().getStringExtra(TITLE)!=null) {
				// Without a TITLE extra, styleActionBar is not called at all.
				fieldOfficerCore.styleActionBar(getIntent().getStringExtra(TITLE));
	        }
	        if (savedInstanceState == null) {
	            // Create a new Fragment to be placed in the activity layout
	        	Fragment newFragment = new TwitterFragment();
	        	Bundle b = new Bundle();
	        	// Only SEARCH is forwarded to the fragment, under the same key name. A missing
	        	// extra is stored as null.
	        	b.putString(SEARCH, getIntent().getStringExtra(SEARCH));
	            newFragment.setArguments(b);

	            // Add the fragment to the 'content' view group
	            getSupportFragmentManager().beginTransaction().add(android.R.id.content, newFragment).commit();
	        }
	        // 123456789 serves as the "absent" default, so any supplied int, including 0 for
	        // transparent, replaces the background. The second read then returns the supplied
	        // value.
	        if (getIntent().getIntExtra(COLOR, 123456789)!= 123456789) { 
	        	getWindow().getDecorView().setBackgroundColor(getIntent().getIntExtra(COLOR, Color.TRANSPARENT));
	        }
	        // -1 marks a missing ALPHA. Drawable alpha runs from 0 to 255, so a value of 128 makes
	        // the decor background about half opaque.
	        if (getIntent().getIntExtra(ALPHA, -1)!= -1) {
	        	getWindow().getDecorView().getBackground().setAlpha(getIntent().getIntExtra(ALPHA, 0));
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
