package com.selriria.library.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.utility.Utilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * What the tests of the home screens, menus and login screens do as the user: fill fields, tap list rows and
 * sliding menu rows, answer the start-up dialogs, log in.
 */
public class Screens {

	public static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the row of a plain list screen (SetReportType, Filter, Sort, Tools). */
	public static void pick(Activity activity, int position) {
		shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(position);
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return true;
			}
		});
	}

	/** The sliding menu row whose title starts with the text, or null. */
	public static View menuRow(Activity activity, String title) {
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.homeMenu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView t = (TextView) menu.getChildAt(i).findViewById(R.id.row_title);
			if (t != null && menu.getChildAt(i).getVisibility() == View.VISIBLE && t.getText().toString().startsWith(title)) {
				return menu.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps a sliding menu row and returns the screen it starts. */
	public static Activity open(Activity activity, String title) {
		menuRow(activity, title).performClick();
		return AppDriver.next();
	}

	/** Waits for a showing alert with this message. */
	public static AlertDialog alert(final String message) {
		if (!AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && d.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			}
		})) {
			Dialog d = ShadowDialog.getLatestDialog();
			throw new AssertionError("no alert \"" + message + "\" but "
					+ (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : d));
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Accepts the privacy policy and terms and the startup message that a first login shows. */
	public static void acceptStartupDialogs() {
		AppDriver.click(AppDriver.dialog("Privacy Policy"), "Accept");
		AppDriver.click(AppDriver.dialog("Terms and Conditions"), "Accept");
		AppDriver.click(AppDriver.dialog("Alert"), "OK");
	}

	/**
	 * The Login screen as Login.login starts it (after a logout on a device without an anonymous user), once
	 * its form shows.
	 */
	public static Activity login() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class);
		intent.putExtra(Login.REASON, "login");
		return form(AppDriver.launch(intent));
	}

	/** Waits until the login form (set up on the UI thread after the saved-user check) shows. */
	public static Activity form(final Activity login) {
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return login.findViewById(R.id.password) != null;
			}
		});
		return login;
	}

	/** Logs in on the login form and returns the configured home screen. */
	public static Activity logIn(Activity login, String username, String password) {
		fill(login, R.id.username, username);
		fill(login, R.id.password, password);
		login.findViewById(R.id.login_button).performClick();
		acceptStartupDialogs();
		return AppDriver.next();
	}

	public static String file(Activity activity, String name) throws IOException {
		return Utilities.readFile(activity.getFileStreamPath(name).getPath());
	}

	/** What the backend stand-in holds about its users (application/xmlAppUsers). */
	public static String backendUsers() throws Exception {
		return Utilities.readUrl("http://127.0.0.1:" + AppDriver.PORT + "/application/xmlAppUsers");
	}
}
