// Stand-in for Google Play services auth (not served by any registry), linked by google-api-client-android's
// GoogleAccountCredential: a failed sign-in.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
