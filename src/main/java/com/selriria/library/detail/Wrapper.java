/*
 * Serves as a base for activity-edited details that keep no value of their own: loading finds
 * nothing, saving does nothing, and subclasses override both.
 */
package com.selriria.library.detail;

import android.app.Activity;

import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

@SuppressWarnings("rawtypes")
public class Wrapper extends ActivityDetailTypeWrapper {

	public Wrapper(DetailType detailType) {
		super(detailType);
	}

	@Override
	public boolean getValue(Activity current) {
		// Returning false reports that no value was found.
		return false;
	}

	@Override
	public void setValue(Activity current) {}

}
