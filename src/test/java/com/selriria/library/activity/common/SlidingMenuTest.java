/*
 * Tests the sliding home menu (R.id.homeMenu): which rows it shows for each home-screen setting
 * and user, what each row opens, how a type or sort pick relabels its row, and what Logout does
 * for the device's own user versus a logged-in one. home() changes the setting and relaunches Home
 * to reach the chosen screen. leave() returns from a screen opened off the menu, and menu()
 * flattens the menu's texts into one string for whole-list comparisons.
 */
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
import com.selriria.library.activity.SetReportType;
import com.selriria.library.activity.Settings;
import com.selriria.library.activity.Sort;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/** The home screen Home opens for this home-screen setting (Settings starts Home after a change). */
	private Activity home(Activity activity, int homeScreen) {
		((AppOrderApplication) activity.getApplication()).getSettings().setHomeScreen(homeScreen);
		// Home reads the setting at launch and starts the chosen screen, which next returns: 1
		// gives ReportList, 2 ReportMap and 3 ReportEdit in these tests. The setting must be
		// stored before the launch.
		AppDriver.launch(new Intent(activity, Home.class));
		return AppDriver.next();
	}

	// the user goes back from the screen to the list (a report form asks first whether to discard it)
	private static Class<?> leave(Activity screen) {
		// A ReportEdit form raises an "Attention" prompt on back, and Yes discards it. Other
		// screens go straight back. The class is returned so a caller can check the opened screen
		// in one assert.
		AppDriver.pressBack();
		if (screen instanceof ReportEdit) {
			AppDriver.click(AppDriver.dialog("Attention"), "Yes");
		}
		AppDriver.back();
		return screen.getClass();
	}

	private String menu(Activity activity) {
		// As the asserts show, each row's text is followed by " | ", the last row included.
		return AppDriver.texts(activity.findViewById(R.id.homeMenu));
	}

	@Test
	public void theButtonHomeHasSettingsShareAndLogout() {
		Activity home = AppDriver.startApp();
		assertEquals("Settings | Share Selriria | Logout [guest4] | ", menu(home));
		// openMenuRow taps the row and returns the screen it opened.
		assertEquals(Settings.class, AppDriver.openMenuRow(home, "Settings").getClass());

		// Share starts a chooser wrapping the ACTION_SEND intent in EXTRA_INTENT; the text check
		// is on the wrapped intent.
		AppDriver.menuRow(home, "Share").performClick();
		Intent chooser = AppDriver.app().getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Selriria is available for Android"));
	}

	@Test
	public void onTheListHomeEachEntryOpensItsTarget() {
		// Logged in as this user, the list home shows a Filter row between Type and Sort.
		Activity list = home(AppDriver.logIn("admin", "admin"), 1);
		assertEquals(ReportList.class, list.getClass());
		assertEquals("Type [Incidents] | Filter [My Open] | Sort [Nearby] | New Incident | Clone Last | Map | Calendar | "
				+ "Punch Clock | Settings | Share Selriria | Logout [admin] | ", menu(list));
		// Each row is tapped on the same list, so leave must bring the list back before the next
		// row.
		assertEquals(SetReportType.class, leave(AppDriver.openMenuRow(list, "Type")));
		assertEquals(Filter.class, leave(AppDriver.openMenuRow(list, "Filter")));
		assertEquals(Sort.class, leave(AppDriver.openMenuRow(list, "Sort")));
		assertEquals(ReportEdit.class, leave(AppDriver.openMenuRow(list, "New Incident")));
		assertEquals(ReportEdit.class, leave(AppDriver.openMenuRow(list, "Clone Last")));
		assertEquals(ReportMap.class, leave(AppDriver.openMenuRow(list, "Map")));
		assertEquals(CalendarDay.class, leave(AppDriver.openMenuRow(list, "Calendar")));
		assertEquals(PunchClock.class, leave(AppDriver.openMenuRow(list, "Punch Clock")));
		assertEquals(Settings.class, leave(AppDriver.openMenuRow(list, "Settings")));
		// Cancel in the Logout dialog keeps the user and leaves the list open.
		AppDriver.menuRow(list, "Logout").performClick();
		AppDriver.click(AppDriver.dialog("Logout"), "Cancel");
		assertFalse(list.isFinishing());
	}

	@Test
	public void aTypePickRelabelsTheMenuAndTheListFollows() {
		final Activity list = home(AppDriver.startApp(), 1);
		AppDriver.openMenuRow(list, "Type");
		// The menu label changes as soon as the type is picked.
		AppDriver.pick("Inspections");
		assertTrue(menu(list).startsWith("Type [Inspections] | Sort [Nearby] | "));
		AppDriver.back();
		// The list's search text updates later than the menu, so this polls until it names the new
		// type.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.texts(list.findViewById(R.id.searchText)).startsWith("Inspections - ");
			}
		}));
		// A sort pick relabels only the Sort row; the Type label stays.
		AppDriver.openMenuRow(list, "Sort");
		AppDriver.pick("Oldest");
		assertTrue(menu(list).startsWith("Type [Inspections] | Sort [Oldest] | "));
	}

	@Test
	public void theMapAndReportHomesLeaveOutTheirOwnEntry() {
		Activity home = AppDriver.startApp();
		// The map home drops its own Map row and offers List instead.
		Activity map = home(home, 2);
		assertEquals(ReportMap.class, map.getClass());
		assertEquals("Type [Incidents] | Sort [Nearby] | New Incident | Clone Last | List | Calendar | Punch Clock | "
				+ "Settings | Share Selriria | Logout [guest4] | ", menu(map));
		assertEquals(ReportList.class, AppDriver.openMenuRow(map, "List").getClass());
		// The action bar's home item opens the sliding menu.
		shadowOf(map).clickMenuItem(android.R.id.home);
		assertTrue(map.findViewById(R.id.homeMenu).isShown());

		// The report-form home drops New Incident but keeps Map and List.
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
		// The startApp user is the device's own, so Logout keeps it signed in rather than going to
		// Login.
		AppDriver.menuRow(home, "Logout").performClick();
		AppDriver.click(AppDriver.dialog("Logout"), "Logout");
		// the anonymous user of userProfile.xml is the one to fall back to
		assertEquals("user.4.xml", AppDriver.file(home, "loggedIn.txt"));
		// No screen is started and the home stays open.
		assertNull(AppDriver.app().getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	@Test
	public void logoutOfALoggedInUserStopsTheServicesAndShowsLogin() {
		// A user who logged in through the Login screen is signed out fully.
		Activity home = AppDriver.logIn("pat", "pat123");
		AppDriver.menuRow(home, "Logout").performClick();
		AppDriver.click(AppDriver.dialog("Logout"), "Logout");
		Activity login = AppDriver.form(AppDriver.next());
		assertEquals(Login.class, login.getClass());
		assertTrue(home.isFinishing());
		// Logging out removes loggedIn.txt and stops both the location and download services
		// before Login shows.
		assertFalse(home.getFileStreamPath("loggedIn.txt").exists());
		assertNull(AppDriver.service(LocationService.class));
		assertNull(AppDriver.service(DownloadService.class));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
	}
}
