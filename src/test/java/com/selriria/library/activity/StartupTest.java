/*
 * Covers the start-up screen against the test backend. A first run registers a user, asks for the
 * privacy policy and the terms, saves the profile, report type and records files, and opens
 * MenuButtons. A later launch reuses the saved user and asks only for the start-up alert. Other
 * tests check that a new push registration id is sent after an app version change, and that a
 * password with '<' survives the saved login. They also cover leaving on Cancel, retrying after
 * lost connectivity, and the backend's dontRun and new-version answers. launchStartup() starts
 * Startup directly, and each dialog must be answered in the order it appears.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.UserProfileParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void firstRunRegistersConfiguresAndOpensHome() {
		Activity home = AppDriver.startApp();
		// After a first run the home screen is MenuButtons.
		assertEquals(MenuButtons.class, home.getClass());
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		assertNotNull(app.getStartupData().getUser());
		// Files the first run is expected to save.
		assertTrue(home.getFileStreamPath("userProfile.xml").exists());
		assertTrue(home.getFileStreamPath("1.rt").exists());
		assertTrue(home.getFileStreamPath("3.records").exists());
	}

	@Test
	public void secondLaunchUsesTheSavedUser() {
		Activity home = AppDriver.startApp();
		String user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
		// The second launch skips registration; only the start-up alert remains to dismiss.
		Activity startup = launchStartup();
		// the accepted privacy policy and terms are not asked again, the startup message is
		AppDriver.click(AppDriver.dialog("Alert"), "OK");
		Activity again = AppDriver.next();
		assertEquals(MenuButtons.class, again.getClass());
		assertTrue(startup.isFinishing());
		assertEquals(user, ((AppOrderApplication) again.getApplication()).getStartupData().getUser());
	}

	@Test
	public void afterAnUpdateTheBackendGetsTheNewRegistrationId() {
		Activity home = AppDriver.startApp();
		String user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
		// the profile was saved by the version before, and GCM hands the updated app a new id
		UserProfile profile = new UserProfileParser().getUserProfile(home);
		String old = profile.getGcmRegId();
		profile.setAppVersion("0");
		Parser.saveXml(home, profile);
		home.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE).edit().clear().commit();
		launchStartup();
		AppDriver.click(AppDriver.dialog("Alert"), "OK");
		AppDriver.next();
		String id = new UserProfileParser().getUserProfile(home).getGcmRegId();
		assertFalse(id.equals(old));
		// The backend must hold the new id for the same user.
		assertEquals(id, backend.get().pnId(user));
	}

	@Test
	public void secondLaunchUsesTheSavedLoginWhosePasswordHasAnAngleBracket() throws Exception {
		// The password is URL-encoded for the register request, so its '<' arrives as typed.
		Server.get("pendingUser/register?p2=Lee&p4=x:lee&p5=" + URLEncoder.encode("lee<co", "UTF-8"));
		String user = ((AppOrderApplication) AppDriver.logIn("lee", "lee<co").getApplication()).getStartupData().getUser();
		launchStartup();
		AppDriver.click(AppDriver.dialog("Alert"), "OK");
		assertEquals(user, ((AppOrderApplication) AppDriver.next().getApplication()).getStartupData().getUser());
	}

	@Test
	public void cancelOnThePrivacyPolicyLeaves() {
		Activity startup = launchStartup();
		AppDriver.click(AppDriver.dialog("Privacy Policy"), "Cancel");
		assertTrue(startup.isFinishing());
		// Leaving on Cancel starts no other screen.
		assertNull(AppDriver.app().getNextStartedActivity());
	}

	@Test
	public void noConnectivityThenRetryStartsOver() throws Exception {
		// With the backend down, start-up shows the No Connectivity dialog.
		backend.stop();
		launchStartup();
		android.app.AlertDialog noConnectivity = AppDriver.dialog("No Connectivity");
		// The backend is up again before Retry, so start-up runs its full first-run sequence.
		backend.restart();
		AppDriver.click(noConnectivity, "Retry");
		AppDriver.click(AppDriver.dialog("Privacy Policy"), "Accept");
		AppDriver.click(AppDriver.dialog("Terms and Conditions"), "Accept");
		AppDriver.click(AppDriver.dialog("Alert"), "OK");
		assertEquals(MenuButtons.class, AppDriver.next().getClass());
	}

	@Test
	public void dontRunExitsOrAsksForTheNewVersion() {
		// With dontRun set, start-up shows the message and exits on OK.
		backend.get().setDontRun("Closed for maintenance.");
		Activity startup = launchStartup();
		android.app.AlertDialog exiting = AppDriver.dialog("Exiting Application");
		assertEquals("Closed for maintenance.", org.robolectric.Shadows.shadowOf(exiting).getMessage().toString());
		AppDriver.click(exiting, "OK");
		assertTrue(startup.isFinishing());

		// With newVersion set, Update opens the store page for the app's package.
		backend.get().setNewVersion("true");
		launchStartup();
		AppDriver.click(AppDriver.dialog("New Version"), "Update");
		Intent market = AppDriver.app().getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.selriria"), market.getData());
	}

	/**
	 * Launches Startup as the launcher would, with no extras.
	 */
	private Activity launchStartup() {
		return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), Startup.class));
	}
}
