// Stand-in for Crashlytics (not served by any registry): crash reporting is off; start only logs.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = Crashlytics.class.toString();

	public static void start(Context context) {
		Log.i(TAG, "Crashlytics stand-in: no crash reports are sent for " + context.getPackageName());
	}
}
