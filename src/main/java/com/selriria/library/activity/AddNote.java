/*
 * Edits a single note passed in through the intent and hands the final text back as the activity
 * result. When a positive character limit is supplied, a length filter caps input and a live
 * counter shows the remaining characters, changing colour as the text grows. The back button, the
 * Done key and the menu items all end in onBackPressed, which builds the result. The shared quick
 * field tells the caller which of these routes closed the screen.
 */
package com.selriria.library.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.utility.DialogUtility;

public class AddNote extends SherlockFragmentActivity implements TextView.OnEditorActionListener, AlertOk.AlertOkListener {
  
  /**
   * Set from the "char_limit" extra. It defaults to -1, so without that extra there is no filter,
   * counter or alert.
   */
  int    charLimit;
  TextView editTextCount;

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final AppOrderApplication appOrderApp = (AppOrderApplication) getApplication();		
		// Returns before a layout is set, so the rest of the setup is skipped.
		if (appOrderApp.wasKilled(this)) return;
		
		setContentView(R.layout.text_editor);
		editTextCount = (TextView) findViewById(R.id.editedTextCount);
		charLimit     = getIntent().getIntExtra("char_limit", -1);
		String note   = getIntent().getStringExtra("note");
	  final int GROUP_COLOR_OK         = getResources().getColor(R.color.greenGreen);
	  final int GROUP_COLOR_CAUTION    = getResources().getColor(R.color.yellowOrange);
	  final int GROUP_COLOR_OBJECTION  = getResources().getColor(R.color.redRed);
	  
		Log.i("AddNote","charLimit:"+charLimit);
    final EditText editText = (EditText) findViewById(R.id.editedText);
    editText.setText(note);
    
    // With a limit of 255 and a 230-character note, the counter starts at "25 characters
    // remaining".
    if (charLimit > 0) {
  		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(charLimit)});  		
  		editText.setHint("Add a photo caption here.  255 characters or less.");
  		editText.setText(note);
  		
  		editTextCount.setVisibility(View.VISIBLE);
  		editTextCount.setText((charLimit - editText.length()) + " characters remaining");
  		
  		editText.addTextChangedListener(
  				new TextWatcher() {
  				  @Override
  					public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
  					@Override
  					public void onTextChanged( CharSequence s, int start, int before, int count ) {}
  					@Override					
  					public void afterTextChanged(Editable s) {
  					  // The view is looked up again by id rather than captured, and its length
  					  // after the edit drives the counter.
  					  EditText et = ((EditText) findViewById(R.id.editedText));
  						int currentLength = et.length();
  						Log.i("AddNote", "after text change length is: "+currentLength);
  						editTextCount.setText((charLimit - currentLength) + " characters remaining");
  						// The thresholds are fixed lengths, not derived from charLimit. For
  						// example, 200 characters shows green, 230 shows yellow-orange and 250
  						// shows red.
  						int currentColor = (currentLength > 245) ? GROUP_COLOR_OBJECTION : ((currentLength > 225) ? GROUP_COLOR_CAUTION : GROUP_COLOR_OK);
        			editTextCount.setTextColor(currentColor);
        			// The alert fires only on reaching exactly 255 characters, and the flag limits
        			// it to once per activity instance.
        			if (currentLength == 255 && !hasShownAlert) {
        			  DialogUtility.showAlertOk(AddNote.this, getResources().getString(R.string.photo_max_text_title), getResources().getString(R.string.photo_max_text_body), 0, true);
        			  hasShownAlert = true;
        			}
  					}		  				
  				}
  		);

    }
		editText.setOnEditorActionListener(this);
		fieldOfficerCore.setColors();
		String noteTitle = "Photo Note";
		if (appOrderApp.getReportType().getPhotoNoteName() != null)	noteTitle = appOrderApp.getReportType().getPhotoNoteName();			
		getSupportActionBar().setTitle(noteTitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
	}
	
	/**
	 * Sent back as the "quick" extra. It is "save" or "close" from the menu and "no" from the Up
	 * button. A plain back press leaves it unchanged, so it starts as "no".
	 */
	private String quick="no";
	@Override
	public void onBackPressed()
	{
		// The result is always RESULT_OK and carries the current text, even when the user simply
		// backs out.
		Intent intent = new Intent();
    String body = ((EditText) findViewById(R.id.editedText)).getText().toString();
		intent.putExtra("note", body);
		intent.putExtra("quick", quick);
		setResult(RESULT_OK,intent);
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final AppOrderApplication appOrderApp = (AppOrderApplication) getApplication();		

		MenuInflater inflater = getSupportMenuInflater();
		// Save and Close items appear only when the report type names a save-close activity.
		// Otherwise the menu stays empty.
		if (appOrderApp.getReportType().getSaveCloseActivity() != null) {
			inflater.inflate(R.menu.create_report, menu);
			inflater.inflate(R.menu.close_report, menu);
			MenuItem item = menu.findItem(R.id.submit);
			if (item != null)	item.setTitle("  Save  ");
		} 
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionSelection  = true;
		if (item.getItemId() == R.id.submit) {
		  // quick must be set before onBackPressed, because that call reads it into the result.
		  quick = "save";
			onBackPressed();			
		} else if (item.getItemId() == R.id.close) {
			quick = "close";
			onBackPressed();
		} else if (item.getItemId() == android.R.id.home) {
			quick = "no";
      onBackPressed();  		
		} else	{
			// Items this screen does not handle are delegated, and the delegate's return value is
			// reported.
			actionSelection = fieldOfficerCore.onOptionsItemSelected(item);
		}
		return actionSelection;
	}	
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)	{
		boolean handled = false;
		// Only the Done action is consumed. The keyboard is hidden first, then the note is
		// returned as if back were pressed.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);					
			onBackPressed();
			handled = true;
		}
		return handled;
	}    

  @Override
  public void onOkAlertOk(int requestCode) {
  }
  
  /**
   * Guards the 255-character alert in the text watcher.
   */
  public boolean hasShownAlert = false;

}
