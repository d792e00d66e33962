package com.selriria.library.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.CalendarDay;
import com.selriria.library.activity.Filter;
import com.selriria.library.activity.Home;
import com.selriria.library.activity.Login;
import com.selriria.library.activity.PunchClock;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.activity.ReportList;
import com.selriria.library.activity.ReportMap;
import com.selriria.library.activity.Screens;
import com.selriria.library.activity.SetReportType;
import com.selriria.library.activity.Settings;
import com.selriria.library.activity.Sort;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The home screen Home opens for this home-screen setting (Settings starts Home after a change). */
	private Activity home(Activity activity, int homeScreen) {
		((AppOrderApplication) activity.getApplication()).getSettings().setHomeScreen(homeScreen);
		AppDriver.launch(new Intent(activity, Home.class));
		return AppDriver.next();
	}

	private String menu(Activity activity) {
		return AppDriver.texts(activity.findViewById(R.id.homeMenu));
	}

	@Test
	public void theButtonHomeHasSettingsShareAndLogout() {
		Activity home = AppDriver.startApp();
		assertEquals("Settings | Share Selriria | Logout [guest4] | ", menu(home));
		assertEquals(Settings.class, Screens.open(home, "Settings").getClass());

		Screens.menuRow(home, "Share").performClick();
		Intent chooser = AppDriver.app().getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Selriria is available for Android"));
	}

	@Test
	public void onTheListHomeEachEntryOpensItsTarget() {
		Activity list = home(Screens.logIn(Screens.login(), "admin", "admin"), 1);
		assertEquals(ReportList.class, list.getClass());
		assertEquals("Type [Incidents] | Filter [My Open] | Sort [Nearby] | New Incident | Clone Last | Map | Calendar | "
				+ "Punch Clock | Settings | Share Selriria | Logout [admin] | ", menu(list));
		assertEquals(SetReportType.class, Screens.open(list, "Type").getClass());
		assertEquals(Filter.class, Screens.open(list, "Filter").getClass());
		assertEquals(Sort.class, Screens.open(list, "Sort").getClass());
		assertEquals(ReportEdit.class, Screens.open(list, "New Incident").getClass());
		assertEquals(ReportEdit.class, Screens.open(list, "Clone Last").getClass());
		assertEquals(ReportMap.class, Screens.open(list, "Map").getClass());
		assertEquals(CalendarDay.class, Screens.open(list, "Calendar").getClass());
		assertEquals(PunchClock.class, Screens.open(list, "Punch Clock").getClass());
		assertEquals(Settings.class, Screens.open(list, "Settings").getClass());
		Screens.menuRow(list, "Logout").performClick();
		AppDriver.click(AppDriver.dialog("Logout"), "Cancel");
		assertFalse(list.isFinishing());
	}

	@Test
	public void aTypePickRelabelsTheMenuAndTheListFollows() {
		final Activity list = home(AppDriver.startApp(), 1);
		Screens.pick(Screens.open(list, "Type"), 1);
		assertTrue(menu(list).startsWith("Type [Inspections] | Sort [Nearby] | "));
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.texts(list.findViewById(R.id.searchText)).startsWith("Inspections - ");
			}
		}));
		Screens.pick(Screens.open(list, "Sort"), 2);
		assertTrue(menu(list).startsWith("Type [Inspections] | Sort [Oldest] | "));
	}

	@Test
	public void theMapAndReportHomesLeaveOutTheirOwnEntry() {
		Activity home = AppDriver.startApp();
		Activity map = home(home, 2);
		assertEquals(ReportMap.class, map.getClass());
		assertEquals("Type [Incidents] | Sort [Nearby] | New Incident | Clone Last | List | Calendar | Punch Clock | "
				+ "Settings | Share Selriria | Logout [guest4] | ", menu(map));
		assertEquals(ReportList.class, Screens.open(map, "List").getClass());
		shadowOf(map).clickMenuItem(android.R.id.home);
		assertTrue(map.findViewById(R.id.homeMenu).isShown());

		Activity edit = home(home, 3);
		assertEquals(ReportEdit.class, edit.getClass());
		assertEquals("Type [Incidents] | Sort [Nearby] | Clone Last | Map | List | Calendar | Punch Clock | "
				+ "Settings | Share Selriria | Logout [guest4] | ", menu(edit));
		// ReportEdit takes the home icon once it has resumed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		shadowOf(edit).clickMenuItem(android.R.id.home);
		assertTrue(edit.findViewById(R.id.homeMenu).isShown());
	}

	@Test
	public void logoutOfTheDevicesOwnUserKeepsIt() throws Exception {
		Activity home = AppDriver.startApp();
		Screens.menuRow(home, "Logout").performClick();
		AppDriver.click(AppDriver.dialog("Logout"), "Logout");
		// the anonymous user of userProfile.xml is the one to fall back to
		assertEquals("user.4.xml", Screens.file(home, "loggedIn.txt"));
		assertNull(AppDriver.app().getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	@Test
	public void logoutOfALoggedInUserStopsTheServicesAndShowsLogin() {
		Activity home = Screens.logIn(Screens.login(), "pat", "pat123");
		Screens.menuRow(home, "Logout").performClick();
		AppDriver.click(AppDriver.dialog("Logout"), "Logout");
		Activity login = Screens.form(AppDriver.next());
		assertEquals(Login.class, login.getClass());
		assertTrue(home.isFinishing());
		assertFalse(home.getFileStreamPath("loggedIn.txt").exists());
		assertNull(AppDriver.service(LocationService.class));
		assertNull(AppDriver.service(DownloadService.class));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
	}
}
