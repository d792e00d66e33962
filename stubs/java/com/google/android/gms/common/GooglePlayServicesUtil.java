// Stand-in for Google Play services common (not served by any registry): the stand-ins in stubs/ are the
// Play services here, so they are always available; the error dialog is a plain AlertDialog naming the problem.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
			message = "Google Play services is missing.";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			message = "Google Play services must be updated.";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = "Google Play services is disabled.";
			break;
		case ConnectionResult.SERVICE_INVALID:
			message = "Google Play services is not genuine.";
			break;
		default:
			message = "Google Play services is not available (" + errorCode + ").";
		}
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
