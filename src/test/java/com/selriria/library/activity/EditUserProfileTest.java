/*
 * Opens the user profile from Settings, edits it and saves, checking the saved values both through
 * UserProfileParser on the device and in the backend's user list. A second test saves with the
 * backend down, sees the failure dialog, and retries once the backend is back. A save counts as
 * done when the profile screen is finishing.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Server;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.xml.UserProfileParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditUserProfileTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/**
	 * The profile screen is reached from the Settings row of the home screen's menu.
	 */
	private Activity profile(Activity home) {
		Activity settings = AppDriver.openMenuRow(home, "Settings");
		settings.findViewById(R.id.userProfile).performClick();
		return AppDriver.next();
	}

	/**
	 * Polls until the screen finishes, which it does only after a save succeeds.
	 */
	private void saved(final Activity profile) {
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return profile.isFinishing();
			}
		}));
	}

	@Test
	public void theProfileIsSavedHereAndOnTheBackend() throws Exception {
		Activity profile = profile(AppDriver.startApp());
		AppDriver.fill(profile, R.id.nameValue, "Jo Doe");
		AppDriver.fill(profile, R.id.emailValue, "jo.doe@riverton.example");
		AppDriver.fill(profile, R.id.phoneValue, "5035550123");
		AppDriver.menu(R.id.save);
		saved(profile);

		UserProfile userProfile = new UserProfileParser().getUserProfile(profile);
		// The user that startApp signs in is id 4 on the backend.
		assertEquals("4", userProfile.getId());
		assertEquals("Jo Doe", userProfile.getName());
		assertTrue(Server.users().contains("<id>4</id><name>Jo Doe</name>"));
		assertTrue(Server.users().contains("<email>jo.doe@riverton.example</email></user>"));
	}

	@Test
	public void aFailedSaveIsRetried() throws Exception {
		Activity profile = profile(AppDriver.logIn("admin", "admin"));
		AppDriver.fill(profile, R.id.nameValue, "Alex M. Morgan");
		// Stopping the backend before saving makes the save fail, raising an alert and then a
		// dialog offering a retry.
		backend.stop();
		AppDriver.menu(R.id.save);
		AppDriver.alert("Sever unresponsive");
		AppDriver.dialog("Save Failed");

		backend.restart();
		// Retry runs against the restarted backend; the admin's entry is id 1.
		AppDriver.click(AppDriver.dialog("Save Failed"), "Retry");
		saved(profile);
		assertTrue(Server.users().contains("<id>1</id><name>Alex M. Morgan</name>"));
	}
}
