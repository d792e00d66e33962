/*
 * Tests self sign-up from the login screen's register button. A valid form creates the user on the
 * backend, logs them in, and the user stays remembered at the next start. Local form mistakes and
 * backend refusals are shown as alerts and create no user. signUp opens the register screen and
 * fills every field with valid values. The tests then change single fields and press Next through
 * next(), which expects an alert with the given message and dismisses it with its positive button.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Register2Test {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	private Activity signUp() {
		Activity login = AppDriver.loginScreen();
		login.findViewById(R.id.register2_button).performClick();
		final Activity register = AppDriver.next();
		// The register flag travels as the string "true", not as a boolean extra.
		assertEquals("true", register.getIntent().getStringExtra("register"));
		// the form is set up on the UI thread after the saved-user check
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return register.findViewById(R.id.code) != null;
			}
		});
		AppDriver.fill(register, R.id.code, "RIVERTON");
		AppDriver.fill(register, R.id.username, "sam");
		AppDriver.fill(register, R.id.password, "pw1");
		AppDriver.fill(register, R.id.password2, "pw1");
		AppDriver.fill(register, R.id.name, "Sam Lee");
		AppDriver.fill(register, R.id.email_address, "sam@riverton.example");
		AppDriver.fill(register, R.id.phone_number, "5035550199");
		return register;
	}

	private void next(Activity register, String alert) {
		register.findViewById(R.id.next).performClick();
		AlertDialog dialog = AppDriver.alert(alert);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void signUpConfiguresTheNewUserWhoStaysLoggedInAtTheNextStart() throws Exception {
		Activity register = signUp();
		// The form is valid as filled, so Next goes straight to the startup dialogs and then the
		// home screen.
		register.findViewById(R.id.next).performClick();
		AppDriver.acceptStartupDialogs();
		Activity home = AppDriver.next();
		assertEquals(MenuButtons.class, home.getClass());
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		String id = app.getStartupData().getUser();
		assertEquals("sam", app.getStartupData().getUsername());
		// The startup after sign-up left the 1.rt file in the app's file storage.
		assertTrue(home.getFileStreamPath("1.rt").exists());
		// The backend user list holds the new id directly followed by the name from the form.
		assertTrue(Server.users().contains("<id>" + id + "</id><name>Sam Lee</name>"));

		// the next start finds the saved user (Register2 saves the password with it)
		AppDriver.launch(new Intent(home, Startup.class));
		// The restart shows an "Alert" dialog first, and the home screen appears only after OK.
		AppDriver.click(AppDriver.dialog("Alert"), "OK");
		Activity again = AppDriver.next();
		assertEquals(id, app.getStartupData().getUser());
		// The home screen's first text is the saved username.
		assertTrue(AppDriver.texts(again.getWindow().getDecorView()).startsWith("sam | "));
	}

	@Test
	public void formMistakesAreShownBeforeAnythingIsSent() throws Exception {
		Activity register = signUp();
		AppDriver.fill(register, R.id.password2, "pw2");
		// Each step fixes the field broken by the step before and breaks one other field, so each
		// alert checks a single rule.
		next(register, "Password does not match.");
		AppDriver.fill(register, R.id.password2, "pw1");
		AppDriver.fill(register, R.id.email_address, "sam at riverton.example");
		next(register, "Invalid email address");
		AppDriver.fill(register, R.id.email_address, "sam@riverton.example");
		AppDriver.fill(register, R.id.code, "");
		next(register, "Application code is required.");
		// None of the local checks reached the backend.
		assertFalse(Server.users().contains("Sam Lee"));
	}

	@Test
	public void theBackendsRefusalsAreShown() throws Exception {
		Activity register = signUp();
		AppDriver.fill(register, R.id.code, "RIVERSIDE");
		// The backend rejects an unknown application code first; with a valid code, it then
		// rejects a username that already exists.
		next(register, "Application code \"RIVERSIDE\" is invalid.");
		AppDriver.fill(register, R.id.code, "RIVERTON");
		AppDriver.fill(register, R.id.username, "pat");
		next(register, "Username \"pat\" is already taken.");
		assertFalse(Server.users().contains("Sam Lee"));
		// A refused sign-up leaves no loggedIn.txt behind.
		assertFalse(register.getFileStreamPath("loggedIn.txt").exists());
	}
}
