/*
 * Edits a text value inside the DetailText activity: getValue copies the stored value into the
 * activity's editedText view, and setValue reads that view back into `value`.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.widget.EditText;

import com.selriria.R;
import com.selriria.library.activity.detail.DetailText;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

public class TextDetail extends ActivityDetailTypeWrapper {
	public TextDetail(DetailType detailType) {
		super(detailType);
		this.activityClass = DetailText.class;
	}

	public boolean getValue(Activity activity) {
		boolean ret = false;
		if (this.value != null) {
	       EditText editText = (EditText)activity.findViewById(R.id.editedText);
	       editText.setText(value);
	       ret = true;
		}
		return ret;			
	}

	/**
	 * Always overwrites the value, storing "" for an empty field.
	 */
	public void setValue(Activity activity) {
	     EditText editText = (EditText)activity.findViewById(R.id.editedText);
	     this.value = editText.getText().toString();
	}
}
