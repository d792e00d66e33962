/*
 * Holds an OAuth2 credential limited to the YouTube upload scope and remembers across runs which
 * account it acts for, in the default shared preferences. The constructor restores the saved name,
 * and setAccount writes it and updates the live credential together.
 */
package com.selriria.library.utility;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.youtube.YouTubeScopes;

import java.util.Collections;

/**
 * The Google account credential for YouTube uploads; the chosen account is kept in the preferences.
 */
public class YouTubeAuth {
	private static final String TAG = YouTubeAuth.class.toString();
	private static final String PREF_ACCOUNT_NAME = "youTubeAccountName";
	private GoogleAccountCredential credential;

	public YouTubeAuth(Context context) {
		credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(YouTubeScopes.YOUTUBE_UPLOAD));
		// With no saved name, the null default leaves no account selected until setAccount is
		// called.
		credential.setSelectedAccountName(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACCOUNT_NAME, null));
	}

	public GoogleAccountCredential getCredential() {
		return credential;
	}

	public void setAccount(Activity activity, String accountName) {
		Log.d(TAG, "account " + accountName);
		// commit writes the preference synchronously, so a YouTubeAuth built right after this
		// already finds the name.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(PREF_ACCOUNT_NAME, accountName).commit();
		credential.setSelectedAccountName(accountName);
	}
}
