// Stand-in for Google Cloud Messaging in Play services (not served by any registry): register() hands out a
// registration id made once per install and kept in the app's SharedPreferences, so the same device always
// gets the same id. No messages are delivered.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String TAG = GoogleCloudMessaging.class.toString();
	private static final String PREFERENCES = "com.google.android.gms.gcm";
	private static final String REGISTRATION_ID = "registrationId";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			String id = preferences.getString(REGISTRATION_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				preferences.edit().putString(REGISTRATION_ID, id).commit();
				Log.i(TAG, "new registration id " + id);
			}
			return id;
		}
	}
}
