// Stand-in for Google Play services auth (not served by any registry), linked by google-api-client-android's
// UserRecoverableAuthIOException: a sign-in failure the user can fix through the Intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
