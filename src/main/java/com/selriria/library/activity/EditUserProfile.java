/*
 * Shows the stored user profile in three text fields and, on save, copies the field text back into
 * the profile, writes it to local XML and sends it to the server on a background thread. onCreate
 * loads the profile once, or starts a blank one, into the userProfile field, which saveProfile
 * later changes in place. The save menu item and the accept button of the failure dialog both run
 * saveProfile. A null response from updateUser counts as success and closes the screen; any other
 * string is shown as the failure message with a Retry choice.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.UserProfileParser;

public class EditUserProfile extends SherlockFragmentActivity implements AlertCancelAccept.AlertCancelAcceptListener {

    /**
     * Holds the profile loaded in onCreate, or a new empty one when none is stored; saveProfile
     * writes the field values into this same object.
     */
    UserProfile userProfile = null;
    
    // Dialogs
    private static final int DIALOG_SAVE_FAILED = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppOrderApplication app = (AppOrderApplication)getApplication(); 
		// When wasKilled returns true, no layout is set and userProfile stays null.
		if (!app.wasKilled(this)) {
			setContentView(R.layout.user_profile);
			getSupportActionBar().setTitle("User Profile");
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			UserProfileParser upp = new UserProfileParser();
			userProfile = upp.getUserProfile(this);
			if (userProfile != null) {
				((TextView) findViewById(R.id.nameValue)).setText(userProfile.getName());
				((TextView) findViewById(R.id.emailValue)).setText(userProfile.getEmail());
				((TextView) findViewById(R.id.phoneValue)).setText(userProfile.getPhone());
			} else {
				// No stored profile: start an empty one so saveProfile has an object to fill,
				// while the fields keep their layout defaults.
				this.userProfile = new UserProfile();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.save, menu);
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Save runs the background save; home, the up arrow enabled in onCreate, closes without
		// saving. True is returned for every item.
		if (itemId == R.id.save) {
			saveProfile();
		} else if (itemId == android.R.id.home) {
			finish();
		}
		return true;
	}

	private void saveProfile() {
		// The spinner stays visible until the outcome is known: it is hidden in the failure
		// runnable, and on success the activity finishes.
		findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				userProfile.setName(((TextView)findViewById(R.id.nameValue)).getText().toString());
				userProfile.setEmail(((TextView)findViewById(R.id.emailValue)).getText().toString());
				userProfile.setPhone(((TextView)findViewById(R.id.phoneValue)).getText().toString());
				// The local XML copy is written before any network call, so it holds the edits
				// even when the server update fails.
				Parser.saveXml(EditUserProfile.this, userProfile);
				// Try updating as this user logged in, then as main user logged in
				AppOrderApplication app = (AppOrderApplication)getApplicationContext(); 
				String resp = null;
				// With an own id, the profile's own credentials are tried first; only if that
				// returns a non-null failure and the id differs from the startup user is a second
				// call made with the startup user's credentials, and its result replaces resp.
				// Example: id "a", startup user "b", first call fails, so the second call decides.
				if (userProfile.getId() != null) {
					UserProfileParser upp = new UserProfileParser();
					resp = upp.updateUser(userProfile.getId(), userProfile.getPassWord(), EditUserProfile.this, userProfile);
					if (resp != null && !userProfile.getId().equals(app.getStartupData().getUser())) {
						resp = new UserProfileParser().updateUser(app.getStartupData().getUser(), app.getStartupData().getPassword(), EditUserProfile.this, userProfile);
					}
				} else {
					UserProfileParser upp = new UserProfileParser();
					resp = upp.updateUser(app.getStartupData().getUser(), app.getStartupData().getPassword(), EditUserProfile.this, userProfile);
				}
				
				// A null response means the update succeeded.
				if (resp == null) {
					finish();
				} else {
					// Copied into a final local so the anonymous Runnable can capture it.
					final String message = resp;
					runOnUiThread(new Runnable() {
						public void run() {
							findViewById(R.id.spinner).setVisibility(View.GONE);
							DialogUtility.showAlertCancelAccept(EditUserProfile.this, "Save Failed", message, "Retry", DIALOG_SAVE_FAILED);
						}
					});	
				}
			}
		};
		t.start();
	}

	public void onCancelAlertCancelAccept(int id) {
	}

	public void onAcceptAlertCancelAccept(int id) {
		// Retry reruns the whole save, re-reading the fields and rewriting the local XML before
		// calling the server again.
		saveProfile();
	}

}
