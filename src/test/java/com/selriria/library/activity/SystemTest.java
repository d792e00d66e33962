/*
 * Checks the System screen reached from Settings. It shows the version and username, and opens the
 * terms and the privacy policy in a TextViewer.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void systemShowsTheVersionAndTheLegalTexts() {
		// Logs in as pat so the username row has a known value.
		Activity home = AppDriver.logIn("pat", "pat123");
		Activity settings = AppDriver.openMenuRow(home, "Settings");
		settings.findViewById(R.id.system).performClick();
		Activity system = AppDriver.next();
		// The screen's full visible text, joined with " | ".
		assertEquals("Version: | 1.0 (1) | Username: | pat | Privacy Policy | Terms & Conditions | Reset | ",
				AppDriver.texts(system.findViewById(android.R.id.content)));
		// the stand-in's map library has no licence text
		assertEquals(View.GONE, system.findViewById(R.id.attributions).getVisibility());

		// The terms open in TextViewer with their title in the action bar.
		system.findViewById(R.id.termsConditions).performClick();
		Activity viewer = AppDriver.next();
		assertEquals(TextViewer.class, viewer.getClass());
		assertEquals("Terms & Conditions", ((SherlockFragmentActivity) viewer).getSupportActionBar().getTitle());
		assertTrue(AppDriver.texts(viewer.findViewById(R.id.text)).contains("Do not use this app to report emergencies"));

		system.findViewById(R.id.privacyPolicy).performClick();
		// The privacy policy opens in the same viewer with its own text.
		assertTrue(AppDriver.texts(AppDriver.next().findViewById(R.id.text)).startsWith("Riverton Public Works keeps"));
	}
}
