package com.selriria.library.utility;

import android.content.Intent;

/**
 * An onActivityResult call kept until the activity has resumed.
 */
public class ActivityResult {
	/**
	 * The fields mirror the onActivityResult arguments; data may be null.
	 */
	public int requestCode;
	public int resultCode;
	public Intent data;

	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
