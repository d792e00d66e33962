/*
 * Drives the username and password login and the registration path. A wrong password raises an
 * alert and writes nothing, while a correct one opens MenuButtons, writes the user files and
 * starts both services. A password containing an ampersand still logs in, and registration insists
 * on a name before creating the user and opening home.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void wrongPasswordIsRefusedThenTheUserLogsInAndHomeOpens() throws Exception {
		Activity login = AppDriver.loginScreen();
		AppDriver.fill(login, R.id.username, "pat");
		AppDriver.fill(login, R.id.password, "pat12");
		login.findViewById(R.id.login_button).performClick();
		AlertDialog bad = AppDriver.alert("Invalid user name or password.");
		bad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A refused login leaves no loggedIn.txt behind.
		assertFalse(login.getFileStreamPath("loggedIn.txt").exists());

		Activity home = AppDriver.logIn(login, "pat", "pat123");
		assertEquals(MenuButtons.class, home.getClass());
		// Home is opened with the STARTUP extra set by Login.
		assertTrue(home.getIntent().getBooleanExtra(Login.STARTUP, false));
		assertTrue(AppDriver.texts(home.getWindow().getDecorView()).startsWith("pat | "));
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		assertEquals("2", app.getStartupData().getUser());
		// loggedIn.txt names the per-user file "user.<id>.xml", which keeps the username and
		// password.
		assertEquals("user.2.xml", AppDriver.file(home, "loggedIn.txt"));
		assertTrue(AppDriver.file(home, "user.2.xml").contains("<username>pat</username><password>pat123</password>"));
		// A file 1.rt is written at login, as it is after a code login.
		assertTrue(home.getFileStreamPath("1.rt").exists());
		assertNotNull(AppDriver.service(LocationService.class));
		assertNotNull(AppDriver.service(DownloadService.class));
	}

	@Test
	public void aPasswordWithAnAmpersandLogsIn() throws Exception {
		// The password is URL-encoded to "lee%26co", so the ampersand is sent as part of the value
		// instead of starting a new query parameter.
		Server.get("pendingUser/register?p2=Lee&p4=x:lee&p5=" + URLEncoder.encode("lee&co", "UTF-8"));
		Activity home = AppDriver.logIn("lee", "lee&co");
		assertEquals("lee", ((AppOrderApplication) home.getApplication()).getStartupData().getUsername());
	}

	@Test
	public void registerAsksForTheNameThenRegistersAndOpensHome() throws Exception {
		Activity login = AppDriver.loginScreen();
		login.findViewById(R.id.register_button).performClick();
		// The register screen's form is obtained through AppDriver.form before its fields are
		// filled.
		Activity register = AppDriver.form(AppDriver.next());
		assertEquals(Register.class, register.getClass());
		AppDriver.fill(register, R.id.username, "kim");
		AppDriver.fill(register, R.id.password, "kp1");
		register.findViewById(R.id.next).performClick();
		// Without a name, the register screen refuses to go on.
		AppDriver.alert("Name is required.");

		AppDriver.fill(register, R.id.name, "Kim Park");
		register.findViewById(R.id.next).performClick();
		// Registration raises startup dialogs that are accepted before home appears.
		AppDriver.acceptStartupDialogs();
		Activity home = AppDriver.next();
		assertEquals(MenuButtons.class, home.getClass());
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		assertEquals("kim", app.getStartupData().getUsername());
		// The new user appears on the backend under the id the app stored, with the entered name.
		assertTrue(Server.users().contains("<id>" + app.getStartupData().getUser() + "</id><name>Kim Park</name>"));
	}
}
