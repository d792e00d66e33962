/*
 * Has no layout of its own. On first creation it launches a barcode scan through the ZXing
 * IntentIntegrator, stores the scanned text as the current detail's value and closes itself.
 */
package com.selriria.library.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class Scanner extends DetailActivity {
	private static final String TAG = Scanner.class.toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// A non-null savedInstanceState means the activity is being recreated while the scan is
		// already running, so a second scan is not started.
		if (!app.wasKilled(this) && savedInstanceState == null) {
			new IntentIntegrator(this).initiateScan();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// A null result means the request was not the scanner's, so the activity stays open. A
		// scan without contents still finishes the activity but leaves the value unchanged.
		if (result != null) {
			Log.d(TAG, "scanned " + result.getContents());
			if (result.getContents() != null) {
				core.getDetail().setValue(result.getContents());
			}
			finish();
		}
	}
}
