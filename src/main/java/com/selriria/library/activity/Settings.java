/*
 * Shows and edits the current user's UserSettings. onCreate fetches the settings from the
 * application and loads each spinner and the checkbox from them. The update menu item runs
 * saveChanges, which copies the widget state back into the settings, writes them with
 * Parser.saveXml and closes the screen. Spinner positions double as stored values, so each
 * spinner's index lines up with the index of its UserSettings array. When the home screen changes,
 * the user is also sent back to Home with a toast naming the new choice.
 */
package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.xml.Parser;

public class Settings extends SherlockFragmentActivity {
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
        // All setup, including the layout, happens only when the application reports that this
        // activity was not killed.
        if (!app.wasKilled(this) ) { 
	        super.setContentView(R.layout.settings);
			fieldOfficerCore.styleActionBar("Settings");
			
	        UserSettings settings = app.getSettings(app.getStartupData().getUser());

			// The profile row is hidden only when the resource string reads "false", ignoring
			// case; the click listener is attached either way.
			if (getResources().getString(R.string.user_profile_editable).equalsIgnoreCase("false")) {
				findViewById(R.id.userProfile).setVisibility(View.GONE);
			}
			findViewById(R.id.userProfile).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				   Intent intent = new Intent(Settings.this, EditUserProfile.class);
			       startActivity(intent);
				}
			});
	        
	        /*
	         * Map Type
	         */
	        Spinner spinner = (Spinner) findViewById(R.id.mapTypeSpinner);
	        // The stored map type is used directly as the spinner position, so a stored 2 selects
	        // the third entry of MAP_TYPES; saveChanges stores the position back the same way.
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, UserSettings.MAP_TYPES);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      	spinner.setAdapter(adapter);
	      	spinner.setSelection(settings.getMapType());

	      	/*
	      	 * Reverse Geocoder
	      	 */
	        Spinner revGeocodeSpinner = (Spinner) findViewById(R.id.revGeocodeSpinner);
	        ArrayAdapter<String> revGeocodeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, UserSettings.REVERSE_GEOCODER);
	        revGeocodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      	revGeocodeSpinner.setAdapter(revGeocodeAdapter);
	      	// The reverse geocoder uses the same index mapping, here against the REVERSE_GEOCODER
	      	// array.
	      	revGeocodeSpinner.setSelection(settings.getReverseGeocoder());
	        
			/*
			 * Home Screen (only when app_id is "-1")
			 */
	      	if (getString(R.string.app_id).equals("-1")) {
				Spinner homeScreenSpinner = (Spinner) findViewById(R.id.homeScreen);
				ArrayAdapter<String> homeScreenAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, UserSettings.HOME_SCREEN);
				homeScreenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				homeScreenSpinner.setAdapter(homeScreenAdapter);
				homeScreenSpinner.setSelection(settings.getHomeScreen());
	      	} else {
	      		findViewById(R.id.homeScreenLayout).setVisibility(View.GONE);
	      	}
			
			/*
			 * Stay Logged In
			 */
			CheckBox checkBox = (CheckBox) findViewById(R.id.stayLoggedIn);
			checkBox.setChecked(settings.isStayLoggedIn());
			
			/*
			 * System
			 */
	        findViewById(R.id.system).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				   Intent intent = new Intent(Settings.this, System.class);
			       startActivity(intent);
				}
	        });        
        }
	}
	
	/**
	 * Fetches the user's settings again, overwrites each field from the current widgets, then
	 * persists them with Parser.saveXml before any navigation.
	 */
	private void saveChanges() {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		UserSettings settings = app.getSettings(app.getStartupData().getUser());
		
		// Map Type
        Spinner spinner = (Spinner) findViewById(R.id.mapTypeSpinner);
        settings.setMapType(spinner.getSelectedItemPosition());
        
        // Reverse Geocoder
        Spinner revGeocodeSpinner = (Spinner) findViewById(R.id.revGeocodeSpinner);
        settings.setReverseGeocoder(revGeocodeSpinner.getSelectedItemPosition());
		
        // Home Screen (only when app_id is "-1")
        boolean homeScreenChanged = false;
      	if (getString(R.string.app_id).equals("-1")) {
	        Spinner homeScreenSpinner = (Spinner) findViewById(R.id.homeScreen);
	        // This comparison must run before setHomeScreen below, because afterwards the stored
	        // value equals the selection. For example, stored 0 and selected 1 sets
	        // homeScreenChanged.
	        if (homeScreenSpinner.getSelectedItemPosition() != settings.getHomeScreen()) {
	        	homeScreenChanged = true;
	        }
	        settings.setHomeScreen(homeScreenSpinner.getSelectedItemPosition());
      	}
        
        // Stay Logged In
        settings.setStayLoggedIn(((CheckBox) findViewById(R.id.stayLoggedIn)).isChecked());
        
        Parser.saveXml(this, settings);
        
        if (homeScreenChanged) {		
        	// Back to Home Screen
			Intent intent = new Intent(this, Home.class);
			// If Home is already in the task, CLEAR_TOP closes the activities above it and
			// SINGLE_TOP delivers the intent to that instance instead of creating a new Home.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			
			// Toast
			String screen = UserSettings.HOME_SCREEN[settings.getHomeScreen()]; 
			Toast.makeText(this, String.format("Changing to \"%s\".", screen), Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.update, menu);
	    return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		// Handle item selection
		int itemId = item.getItemId();
	    // Update saves before finishing, while the home button finishes without saving and
	    // discards widget changes. Every item is reported as handled.
	    if (itemId == R.id.update) {
	    	saveChanges();
	    	finish();
	    } else if (itemId == android.R.id.home) {
        	finish();
	    }
	    return true;
	}
}
