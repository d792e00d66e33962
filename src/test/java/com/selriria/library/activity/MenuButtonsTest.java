/*
 * Drives the home screen under Robolectric against the test backend that AppDriver.BackendRule
 * prepares for each test. It checks which screen each button starts, the button colour, the zone
 * filter, and the dialogs shown when punch clocks or report types are missing. Each test starts
 * the app afresh with AppDriver.startApp. Tests that change the application's startup data or
 * report type then either reopen the home screen with homeAgain so the new state is read, or
 * broadcast the criteria-changed action. The tap helper clicks a view and reduces the activity it
 * started to a simple class name.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.service.DownloadService;
import com.selriria.library.utility.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuButtonsTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/**
	 * Returns the simple class name of the activity the click started, or null when it started
	 * none. The regex drops everything up to the last dot, so
	 * com.selriria.library.activity.ReportEdit becomes ReportEdit. Robolectric's
	 * getNextStartedActivity removes the intent it returns, so each of the taps in a row sees only
	 * its own start.
	 */
	private String tap(Activity home, int id) {
		home.findViewById(id).performClick();
		Intent intent = AppDriver.app().getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName().replaceFirst(".*\\.", "");
	}

	@Test
	public void eachButtonOpensItsTarget() {
		Activity home = AppDriver.startApp();
		assertEquals("Riverton Field Reports", ((SherlockFragmentActivity) home).getSupportActionBar().getTitle());
		// The expected string is the user name followed by each visible button label in screen
		// order, each followed by " | ", which is why it ends with a separator.
		assertEquals("guest4 | Incidents | Nearby | New | Clone | Open | Map | Calendar | Punch Clock | ",
				AppDriver.texts(home.findViewById(R.id.fo_new_button).getRootView().findViewById(android.R.id.content)));
		// the report type's button colour (Incidents: 388E3C)
		assertEquals(0xff388e3c, ((GradientDrawable) home.findViewById(R.id.fo_new_button).getBackground()).getColor()
				.getDefaultColor());

		assertEquals("ReportEdit", tap(home, R.id.fo_new_button));
		assertEquals("ReportEdit", tap(home, R.id.fo_clone_button));
		assertEquals("ReportList", tap(home, R.id.fo_open_button));
		assertEquals("ReportMap", tap(home, R.id.fo_map_button));
		assertEquals("CalendarDay", tap(home, R.id.fo_cal_button));
		assertEquals("PunchClock", tap(home, R.id.fo_punch_button));
		// no Set Owner: Incidents has no owner
		assertNull(home.findViewById(R.id.settings));
		assertEquals("SetReportType", tap(home, R.id.recordType));
		assertEquals("Sort", tap(home, R.id.sort));
		// a plain user without zones has no filter
		assertEquals(View.GONE, home.findViewById(R.id.filter).getVisibility());

		// The info button starts no activity; it shows the alert checked on the next line.
		assertNull(tap(home, R.id.info_button));
		AppDriver.alert("New starts a report, Open lists reports, Map shows them near you, Calendar shows scheduled "
				+ "activities and Punch keeps your time card.");
	}

	@Test
	public void aTypeFiledByZonesShowsTheZoneAssignedToTheUser() throws Exception {
		final Activity home = AppDriver.startApp();
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		String user = app.getStartupData().getUser();
		// Uploads a site record of report type 3, performed by the logged-in user, so the download
		// service has a record to fetch for the filter.
		Server.upload(user, "<Report reportType=\"3\"><performBy>" + user + "</performBy>"
				+ "<Detail detailType=\"301\"><![CDATA[Riverside Tank]]></Detail></Report>");
		// Restarting the service makes it download again; the wait below ends once the saved
		// 3.records file mentions the new site.
		AppDriver.restartService(DownloadService.class);
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				// String.valueOf turns a null read, before the file exists, into "null", so the
				// check stays false instead of throwing.
				return String.valueOf(Utilities.readFileOrNull(home.getFileStreamPath("3.records").getPath())).contains("Riverside Tank");
			}
		}));
		// Incidents are filed by zone, the sites, and no zone is chosen yet
		app.getReportType().setZoneRecordTypeId("3");
		// Broadcasting the criteria-changed action makes the home screen refresh its filter; idle
		// runs the queued work before the filter text is read.
		home.sendBroadcast(new Intent(home.getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
		AppDriver.idle();
		assertEquals("Riverside Tank", AppDriver.text(home, R.id.filter));
		assertEquals("3", app.getReportType().getZoneRecordTypeId());
	}

	@Test
	public void punchWithoutAPunchClockSaysSo() {
		Activity home = AppDriver.startApp();
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// Emptying the punch clock status list leaves the Punch button with nothing to open.
		app.getStartupData().getPunchClockStatuses().getPunchClockStatuses().clear();
		assertNull(tap(home, R.id.fo_punch_button));
		AppDriver.dialog("No Punch Clock");
	}

	/** The home screen as Startup opens it again, for the user's report types as they are now. */
	private static Activity homeAgain(Activity home) {
		return AppDriver.launch(new Intent(home, MenuButtons.class));
	}

	@Test
	public void withoutReportTypesHomeOpensAndNewSaysNotConfigured() {
		Activity home = AppDriver.startApp();
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// The report type list is cleared and the current type is nulled in both the startup data
		// and the application, so the reopened home screen finds no type at all.
		app.getStartupData().getReportTypes().getReportTypes().clear();
		app.getStartupData().setReportType(null);
		app.setReportType(null);
		assertNull(tap(homeAgain(home), R.id.fo_new_button));
		AppDriver.dialog("Not Configured");
	}

	@Test
	public void aReportTypeWithoutAButtonColourGetsTheAppsColour() {
		Activity home = AppDriver.startApp();
		((AppOrderApplication) home.getApplication()).getReportType().setButtonColor(null);
		// With the type's colour null, the New button falls back to the app's own colour,
		// 0xff3366cc, instead of the type's 0xff388e3c.
		assertEquals(0xff3366cc, ((GradientDrawable) homeAgain(home).findViewById(R.id.fo_new_button).getBackground()).getColor()
				.getDefaultColor());
	}

	@Test
	public void theHomeIconTogglesTheSlidingMenu() {
		Activity home = AppDriver.startApp();
		View menu = home.findViewById(R.id.homeMenu);
		// The sliding menu starts hidden, and each click on the action bar's home item flips it.
		assertFalse(menu.isShown());
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertTrue(menu.isShown());
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertFalse(menu.isShown());
	}
}
