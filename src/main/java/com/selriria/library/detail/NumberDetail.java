/*
 * A StringDetail whose edit field is switched to numeric input after the superclass builds the
 * row.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;

public class NumberDetail extends StringDetail {

	public NumberDetail(com.selriria.library.domain.DetailType detailType) {
		super(detailType);
	}
	
	@Override
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup ret=super.getRowWithName(activity);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		return ret;
	}
	
}
