/*
 * Launches the code login screen with the intent a login would send, then checks that a wrong code
 * raises an alert and that the right code opens MenuButtons as user 3. It also checks that the
 * login writes the user's files and that LocationService is running afterwards. The service is
 * polled for, since it starts after the home screen appears.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.service.LocationService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodeLoginTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void wrongCodeIsRefusedThenTheCodeLogsTheUserIn() throws Exception {
		// CodeLogin.login has no caller: the intent it sends
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeLogin.class);
		// CLEAR_TOP and the "reason" extra make the launch match that intent exactly.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("reason", "login");
		Activity login = AppDriver.launch(intent);
		AppDriver.fill(login, R.id.password, "4812");
		login.findViewById(R.id.login_button).performClick();
		// The alert must be dismissed before the field is refilled for the second try.
		AppDriver.alert("Invalid login code.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AppDriver.fill(login, R.id.password, "4821");
		login.findViewById(R.id.login_button).performClick();
		Activity home = AppDriver.next();
		assertEquals(MenuButtons.class, home.getClass());
		// The home screen's text begins with the code used to log in.
		assertTrue(AppDriver.texts(home.getWindow().getDecorView()).startsWith("4821 | "));
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		assertEquals("3", app.getStartupData().getUser());
		assertEquals("Night crew tablet (login code 4821)", app.getStartupData().getUserDescription());
		// loggedIn.txt names the per-user file, here for user 3.
		assertEquals("user.3.xml", AppDriver.file(home, "loggedIn.txt"));
		assertTrue(home.getFileStreamPath("1.rt").exists());
		// CodeLogin starts the service from its login thread, after the home screen
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.service(LocationService.class) != null;
			}
		}));
	}
}
