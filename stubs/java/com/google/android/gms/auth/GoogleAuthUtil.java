// Stand-in for Google Play services auth (not served by any registry), called by google-api-client-android's
// GoogleAccountCredential: sign-in is a service, so getToken hands out a bearer token derived from the account
// name and the scope (base64url of "account scope"), the same for the same pair; there is nothing to revoke.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

public final class GoogleAuthUtil {
	private static final String TAG = GoogleAuthUtil.class.toString();

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0) {
			throw new GoogleAuthException("BadUsername");
		}
		byte[] bytes = (accountName + " " + scope).getBytes(Charset.forName("UTF-8"));
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	public static void invalidateToken(Context context, String token) {
		Log.d(TAG, "invalidateToken " + token);
	}
}
