package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.xml.UserProfileParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditUserProfileTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private Activity profile(Activity home) {
		Activity settings = Screens.open(home, "Settings");
		settings.findViewById(R.id.userProfile).performClick();
		return AppDriver.next();
	}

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
		Screens.fill(profile, R.id.nameValue, "Jo Doe");
		Screens.fill(profile, R.id.emailValue, "jo.doe@riverton.example");
		Screens.fill(profile, R.id.phoneValue, "5035550123");
		shadowOf(profile).clickMenuItem(R.id.save);
		saved(profile);

		UserProfile userProfile = new UserProfileParser().getUserProfile(profile);
		assertEquals("4", userProfile.getId());
		assertEquals("Jo Doe", userProfile.getName());
		assertTrue(Screens.backendUsers().contains("<id>4</id><name>Jo Doe</name>"));
		assertTrue(Screens.backendUsers().contains("<email>jo.doe@riverton.example</email></user>"));
	}

	@Test
	public void aFailedSaveIsRetried() throws Exception {
		Activity profile = profile(Screens.logIn(Screens.login(), "admin", "admin"));
		Screens.fill(profile, R.id.nameValue, "Alex M. Morgan");
		backend.stop();
		shadowOf(profile).clickMenuItem(R.id.save);
		Screens.alert("Sever unresponsive");
		AppDriver.dialog("Save Failed");

		backend = Backend.start(AppDriver.PORT);
		AppDriver.click(AppDriver.dialog("Save Failed"), "Retry");
		saved(profile);
		assertTrue(Screens.backendUsers().contains("<id>1</id><name>Alex M. Morgan</name>"));
	}
}
