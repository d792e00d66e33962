/*
 * Shows or edits a detail's text value. Display-only details show the stored value in a scrolling
 * TextView with the soft keyboard kept hidden. Editable ones show an EditText and, when set, the
 * detail type's description. The keyboard is dismissed on any editor action and again on every
 * pause.
 */
package com.selriria.library.activity.detail;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;

public class DetailText extends DetailActivity
{
	final static String TAG = DetailText.class.toString();

	public void onCreate(Bundle savedInstanceState) 
	{
		// This layout is passed to the superclass, which is expected to inflate it before the
		// views below are looked up.
		super.onCreate(savedInstanceState, R.layout.text_editor);
    	AppOrderApplication app = (AppOrderApplication) getApplication();
      
    	// When wasKilled returns true, no views are configured here.
    	if (!app.wasKilled(this)) {
    		TextView desc = (TextView) findViewById(R.id.description);
    		if(core.getDetail().getDetailType().getDisplayOnly()){
    			findViewById(R.id.editedText).setVisibility(View.GONE);
    			desc.setText(core.getDetail().getValue());
    			desc.setVisibility(View.VISIBLE);
    			desc.setMovementMethod(new ScrollingMovementMethod());
    			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		} else {
    			EditText entry = (EditText) findViewById(R.id.editedText);
    			entry.setOnEditorActionListener( new TextView.OnEditorActionListener()
    			{
    				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) 
    				{
    					Log.i(DetailText.TAG, "hiding keyboard");
    					InputMethodManager ims =
    			                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    					ims.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    					// Returning false leaves the editor action unconsumed, so its default
    					// handling still runs after the keyboard is hidden.
    					return false;
    				}
    			});
    			// The description is skipped when it is null or is the literal string "null".
    			if (core.getDetail().getDetailType().getDescription() != null &&
    					!core.getDetail().getDetailType().getDescription().equals("null")) {
    				desc.setText(core.getDetail().getDetailType().getDescription());
    				desc.setVisibility(View.VISIBLE);
    			}
    		}
    	}
	}
	
	@Override
    protected void onPause() 
	{
		
		// Both branches hide the keyboard using the editedText window token, including in
		// display-only mode where that field is gone.
		if(core.getDetail().getDetailType().getDisplayOnly()){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.editedText).getWindowToken(), 0);
		} else {
			Log.i(DetailText.TAG, "hiding keyboard pause");
			InputMethodManager ims =
	                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			ims.hideSoftInputFromWindow(findViewById(R.id.editedText).getWindowToken(), 0);
		}
		super.onPause();
    }
    	
}
