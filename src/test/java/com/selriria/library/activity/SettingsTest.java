/*
 * Checks that settings edited on the Settings screen are saved when Update is pressed. The saved
 * file is read back through SettingsParser, and the application picks up the new home screen.
 * Changing the home screen restarts Home, which then opens the list.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.xml.SettingsParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void savedSettingsAndANewHomeScreen() {
		Activity home = AppDriver.startApp();
		Activity settings = AppDriver.openMenuRow(home, "Settings");
		// texts joins each text view's content with " | ", so this is the screen's full visible
		// text in order.
		assertEquals("User Profile | Map type | Normal | Address lookup | auto | Home screen | Menu Buttons | Stay logged in | "
				+ "System | ", AppDriver.texts(settings.findViewById(android.R.id.content)));
		((Spinner) settings.findViewById(R.id.mapTypeSpinner)).setSelection(2);
		((Spinner) settings.findViewById(R.id.revGeocodeSpinner)).setSelection(3);
		((Spinner) settings.findViewById(R.id.homeScreen)).setSelection(1);
		((CheckBox) settings.findViewById(R.id.stayLoggedIn)).setChecked(false);
		// Update saves the settings and closes the screen.
		AppDriver.menu(R.id.update);

		assertTrue(settings.isFinishing());
		// Home screen choice 1 is announced as "List View".
		assertEquals("Changing to \"List View\".", ShadowToast.getTextOfLatestToast());
		// Re-reads the stored settings rather than trusting the screen's state.
		UserSettings saved = new SettingsParser().getSettings(home, "4");
		assertEquals(Integer.valueOf(2), saved.getMapType());
		assertEquals(Integer.valueOf(3), saved.getReverseGeocoder());
		assertEquals(Integer.valueOf(1), saved.getHomeScreen());
		assertEquals(false, saved.isStayLoggedIn());
		// the versions accepted at the start are kept
		assertEquals("1", saved.getPrivacyPolicyVersion());
		// After saving, Home starts again and, with home screen 1, opens ReportList.
		assertEquals(Home.class, AppDriver.next().getClass());
		assertEquals(ReportList.class, AppDriver.next().getClass());

		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// The application's settings in memory show the new choice too.
		assertEquals(Integer.valueOf(1), app.getSettings().getHomeScreen());
	}
}
