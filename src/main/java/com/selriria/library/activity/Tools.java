/*
 * Hosts the Tools fragment full-screen in android.R.id.content under an action bar titled "Tools".
 * It also listens to the progress dialog, so cancelling a Progress dialog calls
 * FieldOfficerCore.cancelReset(). Nothing is set up when app.wasKilled(this) returns true.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.dialog.Progress;

public class Tools extends SherlockFragmentActivity implements Progress.ProgressDialogListener {
	@SuppressWarnings("unused")
	private static final String TAG = Tools.class.toString();
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        AppOrderApplication app = ((AppOrderApplication)getApplication());
	        if (!app.wasKilled(this)) {
				fieldOfficerCore.styleActionBar("Tools");
		        // On recreation the fragment manager restores the earlier fragment from saved
		        // state. Adding the fragment only when savedInstanceState is null keeps a single
		        // copy on screen.
		        if (savedInstanceState == null) {
		            // Create a new Fragment to be placed in the activity layout
		        	Fragment newFragment = new com.selriria.library.fragment.Tools();

		            // Add the fragment to the 'content' view group
		            getSupportFragmentManager().beginTransaction().add(android.R.id.content, newFragment).commit();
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

	 @Override
	 public void onCancelProgressDialog(int id) {
	     // The dialog id is ignored, so every cancel leads to the same static cancelReset call.
	     FieldOfficerCore.cancelReset();
	 }
	 
}
