/*
 * Shows text passed in the intent under a title also taken from the intent, either as plain text
 * or rendered from HTML. TEXT, HTML and TITLE are the extra keys callers must use.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;

public class TextViewer extends SherlockFragmentActivity {
	public static final String TEXT = "TEXT";
	public static final String HTML = "HTML";
	public static final String TITLE = "TITLE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	        AppOrderApplication app = ((AppOrderApplication)getApplication());
	        if (!app.wasKilled(this)) {
		        setContentView(R.layout.text_viewer);
		        String message = getIntent().getStringExtra(TEXT);
		        // HTML defaults to false, so a caller that sets only TEXT gets the string shown
		        // verbatim. With true, Html.fromHtml turns the markup into styled spans.
		        if (getIntent().getBooleanExtra(HTML, false)){
		        	((TextView)findViewById(R.id.text)).setText(Html.fromHtml(message));
		        }
		        else {
		        	((TextView)findViewById(R.id.text)).setText(message);
		        }
		        getSupportActionBar().setTitle(getIntent().getStringExtra(TITLE));
				// Enables the up arrow, whose android.R.id.home press onOptionsItemSelected
				// answers with finish().
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        }    
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     if (item.getItemId() == android.R.id.home) {
	    	 finish();
	     }
	     // Returns true for every item, so any menu press counts as handled even when nothing is
	     // done.
	     return true;
	 }	
}
