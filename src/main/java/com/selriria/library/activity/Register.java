/*
 * Registration screen built on the login flow. It checks the required fields, then sends the
 * registration to the server on a worker thread. The text of the reply decides the outcome, and
 * any failure comes back as an alert on the UI thread.
 */
package com.selriria.library.activity;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.selriria.R;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.StartupDataParser;

public class Register extends Login {
	private static final String TAG = Register.class.toString();

	@Override
	protected void myOnCreate_() {
		setContentView(R.layout.register);
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (valid()) {
					registerTask();
				}
			}
		});
	}

	private boolean valid() {
		// The checks stop at the first empty field, so only one alert shows; the number field is
		// not required.
		return required(R.id.name, "Name is required.")
				&& required(R.id.username, "Username is required.")
				&& required(R.id.password, "Password is required.");
	}

	private boolean required(int id, String message) {
		EditText editText = (EditText) findViewById(id);
		// The text is trimmed first, so a field holding only spaces counts as empty.
		if (editText.getText().toString().trim().equals("")) {
			alert(message);
			editText.requestFocus();
			return false;
		}
		return true;
	}

	private void registerTask() {
		final String name = ((EditText) findViewById(R.id.name)).getText().toString();
		final String number = ((EditText) findViewById(R.id.number)).getText().toString();
		// These are stored in the fields inherited from Login, and the taken-name message reads
		// username.
		username = ((EditText) findViewById(R.id.username)).getText().toString();
		password = ((EditText) findViewById(R.id.password)).getText().toString();
		DialogUtility.showProgressDialog(this, "Register", "Registering new user", "Cancel");
		Thread t = new Thread() {
			@Override
			public void run() {
				String response = new StartupDataParser().register(Register.this, name, number, username, password, null);
				// The progress dialog is dismissed before the reply is examined, whatever the
				// outcome.
				mHandler.post(mHideLoggingInDialog);

				String alertText = null;
				if (response == null) {
					alertText = "No connectivity.";
				} else if (response.contains("<nameInUse/>")) {
					alertText = "Username \"" + username + "\" is already taken.";
				} else if (response.contains("<success>")) {
					// Strip the surrounding <success> and </success> tags to get the id
					userId = response.substring(9, response.length() - 10);
					Log.i(TAG, userId);
					// This runs on the worker thread, with userId already taken from the reply.
					configure1(Register.this);
				} else {
					alertText = "Registration failed.";
				}
				final String message = alertText;
				if (message != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alert(message);
						}
					});
				}
			}
		};
		t.start();
	}

	private void alert(String message) {
		DialogUtility.showAlertOk(this, "Register", message, -1, false);
	}
}
