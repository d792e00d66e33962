/*
 * Drives the calendar screen, which lists one day's activities per user and steps by day with plus
 * and minus buttons, a date picker and a today menu item. Tests add reports through Server, then
 * wait for the list text to change, since each day's load runs in the background. Helpers build
 * the M/d/yy day strings the screen shows and requests, and the UTC due dates the server stores.
 * Other tests stop the backend or hold it back mid-load to check that the day buttons come back
 * and later days still load.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.xml.DateDetailsParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarDayTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	/**
	 * Set before each test by setUp and used by openCalendar and the user lookups.
	 */
	private Activity home;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
	}

	@Test
	public void calendarShowsTheDaysActivitiesStepsDaysAndATapOpensTheReport() throws Exception {
		String user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
		// Uploads a second report whose task is due tomorrow at local noon, so stepping one day
		// forward has something to show.
		Server.upload(user, "<Report reportType=\"1\"><Detail detailType=\"101\"><![CDATA[Flush hydrants]]></Detail>"
				+ "<Task><taskTypeId>1</taskTypeId><dueDate>" + noonUtc(1) + "</dueDate></Task></Report>");
		CalendarDay calendar = openCalendar();
		// the seed's pothole has an Inspect activity due today
		String texts = AppDriver.waitForText(calendar, "Inspect | Pothole on 3rd St - Incident | 310 3rd St");
		// The day's date is shown in M/d/yy alongside the activities.
		assertTrue(texts, texts.contains(day(0)));
		ListView lv = (ListView) calendar.findViewById(R.id.list);
		// Each row carries a status icon, checked only for being present.
		assertNotNull(((ImageView) lv.getChildAt(0).findViewById(R.id.statusIcon)).getDrawable());

		calendar.findViewById(R.id.plus).performClick();
		texts = AppDriver.waitForText(calendar, "Inspect | Flush hydrants - Incident");
		// The next day lists only the uploaded report; the pothole belongs to today alone.
		assertTrue(texts, texts.contains(day(1)) && !texts.contains("Pothole"));

		shadowOf(calendar).clickMenuItem(R.id.today);
		texts = AppDriver.waitForText(calendar, "Pothole on 3rd St - Incident");
		assertTrue(texts, texts.contains(day(0)) && !texts.contains("Flush"));

		// Tapping the row opens ViewReport, titled with the report's name once its Activities
		// section is shown.
		AppDriver.pick(lv, "Pothole on 3rd St");
		ViewReport view = (ViewReport) AppDriver.next();
		AppDriver.waitForText(view, "Activities");
		assertEquals("Pothole on 3rd St", view.getSupportActionBar().getTitle());
	}

	@Test
	public void thePickedDateAndTheArrowsStepAcrossTheYearEnd() {
		CalendarDay calendar = openCalendar();
		AppDriver.waitForText(calendar, "Pothole");
		// Next year keeps the picked date away from today; for 2031, yy is "31" and the minus step
		// expects "12/31/30".
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		String yy = String.valueOf(year).substring(2);

		calendar.findViewById(R.id.dateButton).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, Calendar.JANUARY, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both the shown date and the server query must move to the picked day.
		AppDriver.waitForText(calendar, "1/1/" + yy);
		waitForQuery("&date=1/1/" + yy);

		calendar.findViewById(R.id.minus).performClick();
		String texts = AppDriver.waitForText(calendar, "12/31/" + (year - 1 - 2000));
		// The weekday of 31 Dec is checked in the short "E" form the screen shows next to the
		// date.
		assertTrue(texts, texts.contains(new SimpleDateFormat("E").format(date(year - 1, Calendar.DECEMBER, 31))));
		waitForQuery("&date=12/31/" + (year - 1 - 2000));
	}

	@Test
	public void viewMapOpensTheMapForTheSelectedDay() {
		CalendarDay calendar = openCalendar();
		AppDriver.waitForText(calendar, "Pothole");
		calendar.findViewById(R.id.minus).performClick();
		// After one step back, the selected day is yesterday, as day(-1) formats it.
		AppDriver.waitForText(calendar, day(-1));

		shadowOf(calendar).clickMenuItem(R.id.viewMap);
		assertEquals(ReportMap.class, AppDriver.next().getClass());
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// ViewMap hands the selected day to the map through the working report type's date string.
		assertEquals(day(-1), app.getWorkingReportType().getDateSelectionString());
	}

	@Test
	public void withoutTheServerTheCalendarSaysNoInternetConnectivity() {
		// With the backend down, the screen toasts the loss of connection, shows the empty-day
		// text, and still enables the plus button.
		backend.stop();
		final CalendarDay calendar = openCalendar();
		AppDriver.toast("No internet connectivity.");
		assertTrue(AppDriver.waitForText(calendar, "No activities on this day.").length() > 0);
		assertTrue(calendar.findViewById(R.id.plus).isEnabled());
	}

	@Test
	public void afterALoadWithoutTheServerTheNextDaysLoad() throws Exception {
		backend.stop();
		CalendarDay calendar = openCalendar();
		AppDriver.toast("No internet connectivity.");
		// Restarting the backend before stepping forward shows a load without the server does not
		// stop later ones.
		backend.restart();
		calendar.findViewById(R.id.plus).performClick();
		waitForLoad(calendar);
		// Stepping back to today loads the seeded pothole again.
		calendar.findViewById(R.id.minus).performClick();
		AppDriver.waitForText(calendar, "Inspect | Pothole on 3rd St - Incident");
	}

	@Test
	public void afterACancelledLoadTheNextDayLoads() throws Exception {
		String user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
		Server.upload(user, "<Report reportType=\"1\"><Detail detailType=\"101\"><![CDATA[Flush hydrants]]></Detail>"
				+ "<Task><taskTypeId>1</taskTypeId><dueDate>" + noonUtc(1) + "</dueDate></Task></Report>");
		CalendarDay calendar;
		// the server answers once the user has cancelled
		synchronized ((Object) ReflectionHelpers.getField(backend.get(), "store")) {
			calendar = openCalendar();
			// Cancel is clicked while the server is blocked, so the load the dialog stood for is
			// abandoned by the screen.
			AppDriver.click(AppDriver.dialog(""), "Cancel");
		}
		// Once the block is left, the held answer arrives; the test waits for the buttons before
		// stepping a day.
		waitForLoad(calendar);
		calendar.findViewById(R.id.plus).performClick();
		AppDriver.waitForText(calendar, "Inspect | Flush hydrants - Incident");
	}

	// the day's load has come back: the day buttons are enabled again
	private static void waitForLoad(final CalendarDay calendar) {
		AppDriver.frames(50);
		// waitFor's outcome is asserted so a timeout fails the test instead of letting it run on.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return calendar.findViewById(R.id.plus).isEnabled();
			}
		}));
	}

	private CalendarDay openCalendar() {
		home.findViewById(R.id.fo_cal_button).performClick();
		return (CalendarDay) AppDriver.next();
	}

	// the calendar asked the server for the activities of the date
	private static void waitForQuery(final String date) {
		// On failure the message lists every URL the parser fetched.
		assertTrue(AppDriver.logged(DateDetailsParser.class).toString(), AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				for (String url : AppDriver.logged(DateDetailsParser.class)) {
					// The request must be the activities-for-date query and end with the date,
					// such as "&date=1/1/31".
					if (url.contains("report/getXmlActivitiesForDate?userId=") && url.endsWith(date)) {
						return true;
					}
				}
				return false;
			}
		}));
	}

	// M/d/yy of today plus days, as the calendar shows and asks for it
	private static String day(int days) {
		Calendar cal = Calendar.getInstance();
		// Adding whole days lets Calendar roll months and years, so day(1) on 31 Dec yields 1/1 of
		// the next year.
		cal.add(Calendar.DATE, days);
		return new SimpleDateFormat("M/d/yy").format(cal.getTime());
	}

	private static java.util.Date date(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// Only year, month and day are set; the time stays at now, which does not matter for the
		// weekday it is used for.
		cal.set(year, month, day);
		return cal.getTime();
	}

	// local noon of today plus days, in the server's UTC date format
	private static String noonUtc(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		// Only the hour is set, so minutes and seconds stay at now; in a zone at UTC-8, local noon
		// formats as 20:00 the same day.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(cal.getTime());
	}
}
