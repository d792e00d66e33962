/*
 * Runs one JUnit test under Robolectric that waits, in turn, for either a newly started activity
 * or a newly shown dialog and reacts to it. Each started activity is launched and printed, and
 * each dialog is answered. The loop stops once the current screen is an instance of the app's home
 * class. main exits with status 0 only when that test passes.
 */
package com.selriria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.selriria.library.AppDriver;
import com.selriria.library.activity.Startup;
import com.selriria.library.utility.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: starts the backend stand-in, launches the manifest's launcher activity under Robolectric
 * (which has no entry point but JUnit) and prints each screen the app shows, answering its dialogs as a new
 * user would, until it rests on the home screen.
 */
public class Start {

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Rule
		public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

		@Test
		public void run() throws Exception {
			Activity screen = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), Startup.class));
			print(screen);
			Class<?> home = Utilities.getHomeClass(screen);
			final Intent[] started = new Intent[1];
			while (!home.isInstance(screen)) {
				// The dialog already showing is remembered, so only a different dialog counts as
				// new.
				final Dialog shown = ShadowDialog.getLatestDialog();
				AppDriver.waitFor(new AppDriver.Condition() {
					public boolean holds() {
						started[0] = AppDriver.app().getNextStartedActivity();
						Dialog d = ShadowDialog.getLatestDialog();
						// The started intent is taken off the queue during the wait, so it is kept
						// in started for use after it; a started activity is handled before a
						// dialog.
						return started[0] != null || (d != shown && d != null && d.isShowing());
					}
				});
				if (started[0] != null) {
					screen = AppDriver.launch(started[0]);
					print(screen);
				} else {
					AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
					System.out.println("  dialog: " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage());
					// A visibility of 0 is View.VISIBLE. Example: a dialog showing Decline and
					// Accept is answered Decline, and one with only OK gets OK.
					String answer = d.getButton(AlertDialog.BUTTON_NEGATIVE) != null
							&& d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == 0
							? d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString()
							: d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
					System.out.println("  pressed: " + answer);
					// Clicks by label, so the text read above picks the button.
					AppDriver.click(d, answer);
				}
			}
		}

		private static void print(Activity screen) {
			System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
			System.out.println("  " + AppDriver.texts(screen.getWindow().getDecorView()));
		}
	}

	public static void main(String[] args) {
		Result r = new JUnitCore().run(Request.aClass(Run.class));
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		// Failure traces go to stderr before the exit status is set.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
