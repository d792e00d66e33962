/*
 * Sets each home screen setting in turn and launches Home with the RESTART extra, checking which
 * screen it opens. For the first three screens it also checks that the extra is passed on and that
 * Home finishes once that screen returns a result.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void homeOpensTheScreenOfTheHomeScreenSetting() {
		Activity start = AppDriver.startApp();
		// Without a change to the setting, the home class is MenuButtons.
		assertEquals(MenuButtons.class, Utilities.getHomeClass(start));
		AppOrderApplication app = (AppOrderApplication) start.getApplication();
		// Setting value 0 through 3 selects the screen at the same index here.
		Class<?>[] screens = { MenuButtons.class, ReportList.class, ReportMap.class, ReportEdit.class };
		for (int homeScreen = 0; homeScreen < screens.length; homeScreen++) {
			app.getSettings().setHomeScreen(homeScreen);
			Activity home = AppDriver.launch(new Intent(start, Home.class).putExtra(Home.RESTART, "true"));
			Activity screen = AppDriver.next();
			assertEquals(screens[homeScreen], screen.getClass());
			// For ReportEdit, index 3, the test checks only which screen started.
			if (homeScreen < 3) {
				// the extras are handed on; Home closes when the screen does
				assertEquals("true", screen.getIntent().getStringExtra(Home.RESTART));
				// receiveResult delivers a result as if the started screen had finished with
				// RESULT_OK.
				shadowOf(home).receiveResult(new Intent(home, screens[homeScreen]), Activity.RESULT_OK, null);
				assertEquals(true, home.isFinishing());
			}
		}
	}
}
