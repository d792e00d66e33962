/*
 * Login screen built on Startup: it shows the login form unless a saved user exists and the
 * IGNORE_SAVED_USER extra is absent, checks credentials on a background thread and, when no saved
 * user exists, continues startup with configure1. Progress and error dialogs are shown by posting
 * Runnables to mHandler from the login thread. loginTask fills the username and password fields,
 * which setUserNameAndPassword later copies into startupData. proceedStep2 starts the location and
 * download services and opens the home screen in a new task.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.domain.StartupData;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.StartupDataParser;

import java.io.File;

public class Login extends Startup {
	public static final String REASON = "reason";
	public static final String STARTUP = "STARTUP";
	private static final String TAG = Login.class.toString();

	// Dialogs
	protected final Handler mHandler = new Handler(); // Handles launching progress dialog
	/**
	 * Set by the login thread and read later by setUserNameAndPassword.
	 */
	String username = "";
	String password = "";

	/**
	 * Posted when the server answers "-1"; the Ok button only dismisses the alert.
	 */
	protected Runnable mBadLogin = new Runnable() {
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
			builder.setMessage("Invalid user name or password.")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Do nothing
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
    
	final Runnable mShowLoggingInDialog = new Runnable() {
		public void run() {
			DialogUtility.showProgressDialog(Login.this, "Log In", "Logging in..", "Cancel");
		}
	};
	
	protected final Runnable mHideLoggingInDialog = new Runnable() {
		public void run() {
			DialogUtility.hideProgressDialog(Login.this);
		}
	};
	
	@Override
	protected void myOnCreate() {
		// Posting to the UI thread makes sure the content view and listeners are set there
		// whichever thread calls myOnCreate.
		runOnUiThread(new Runnable() {
			public void run() {
		    	myOnCreate_();
			}
		});
	}

	protected void myOnCreate_() {
		// With a saved user and no ignore extra, no layout is set here.
		if (getIntent().getBooleanExtra(IGNORE_SAVED_USER, false) || !haveSavedUser()) {
			setContentView(R.layout.login);

			// The keyboard's send action is the same as clicking login
			EditText pass = (EditText)findViewById(R.id.password);
			pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    		@Override
	    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    			// Returns true for every editor action, so actions other than send are
	    			// consumed without logging in.
	    			if (actionId == EditorInfo.IME_ACTION_SEND) {
	    				loginTask();
	    			}
	    			return true;
	    		}
			});
			findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					loginTask();}
			});
			
			Button registerButton = (Button)findViewById(R.id.register_button);
			if (registerButton != null) { // If the layout has a registration button
				registerButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(Login.this, Register.class);
						startActivity(intent);
					}
				});
			}
			
			Button register2Button = (Button)findViewById(R.id.register2_button);
			// Shown only when the resource equals exactly "true"; the click listener below is
			// attached whenever the button exists, even while hidden.
			if (register2Button != null && getString(R.string.self_registration).equals("true")) {
				register2Button.setVisibility(View.VISIBLE);
			}
			if (register2Button != null) { // If the layout has a self registration button
				register2Button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(Login.this, Register2.class);
						intent.putExtra("register", "true");
						startActivity(intent);
					}
				});
			}
			
			Log.i(TAG, "login help: " + getString(R.string.login_help));
    		// The info button appears only when the help text is non-empty.
    		if (!getString(R.string.login_help).equals("")) {
    			((ImageButton)findViewById(R.id.info_button)).setVisibility(View.VISIBLE);
                ((ImageButton)findViewById(R.id.info_button)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	DialogUtility.showAlertOk(Login.this, "Help", getString(R.string.login_help), -1, false);
                    }
                });
    		}
    		
			findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The path is appended straight after app_order_url, so that base URL must end
					// with a path separator.
					Web.showWebPage(Login.this, String.format("%spendingUser/forgot_password", getString(R.string.app_order_url)), "back");
				}
			});	
		}
	}
	
	@Override
	protected void proceedStep2() {
		startService(new Intent(Login.this, LocationService.class));
		startService(new Intent(Login.this, DownloadService.class));
		Intent intent = new Intent(Login.this, Utilities.getHomeClass(this));
		intent.putExtra(STARTUP, true);
		// NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the home screen
		// does not return to login; this activity also finishes.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	private void loginTask() {
		mHandler.post(mShowLoggingInDialog);
		Thread t = new Thread() {
			public void run() {
				username = ((EditText)findViewById(R.id.username)).getText().toString();
				String userPrefix = getString(R.string.username_prefix);
				// A non-blank prefix is joined with a colon, so prefix "abc" and name "joe" give
				// "abc:joe".
				if (userPrefix != null && !userPrefix.trim().equals("")) {
					username = userPrefix + ":" + username;
				}
				password = ((EditText)findViewById(R.id.password)).getText().toString();
				Log.d(TAG, String.format("logging in as %s", username));
					
				// The id is also stored in the inherited userId. Null means no connection, "-1"
				// means bad credentials, any other value is the user's id; the progress dialog is
				// hidden before either error is shown.
				String id = userId = new StartupDataParser().getUserId(Login.this, username, password);

				if (id == null) {
					mHandler.post(mHideLoggingInDialog);
					showNoConnectivityDialog();
				} else if (id.equals("-1")) {
					mHandler.post(mHideLoggingInDialog);
					mHandler.post(mBadLogin);
				} else {
					// Write the filename of the file that contains the user info into a file named loggedIn.txt
					File loggedInFile = new File(getFilesDir(), LOGGED_IN_FILE);
					Utilities.writeStringToFile(loggedInFile, StartupData.fileName(id));
					
					// configure1 continues startup only when no saved user exists yet.
					if (!haveSavedUser()) {
						configure1(Login.this);
					}
				}
			}
		};
		t.start();
	}

	public static void login(final Activity activity) {
		Intent intent = new Intent(activity, Login.class);
		// CLEAR_TOP closes any activities above an existing Login in the stack, and REASON is set
		// to "login".
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(REASON, "login");
		activity.startActivity(intent);  
	}

	protected void setUserNameAndPassword() {
		startupData.setUsername(username);
		startupData.setPassword(password);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
	}

	@Override
	protected void downloadSyncData() {
	}
}
