/*
 * Drives the report list screen under Robolectric against the backend the rule provides. Each test
 * seeds incidents through Server for the user the app registered at start-up. It then reaches the
 * list from the home screen, a search, or a recreated intent, and checks the header text, the rows
 * and the screen opened next. The first page shows 20 results; scrolling to its end loads the
 * rest. The sort and record-type pickers on the home screen, and search, each make the open list
 * query again. AppDriver.next returns the activity each click started, so the calls must follow
 * the order in which screens open.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.domain.Report;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.Searchables.class)
public class ReportListTest {
	/**
	 * JUnit applies the rule around every test, so each test works against the backend it sets up.
	 */
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;
	private String user;

	@Before
	public void setUp() throws Exception {
		// Both fields are set before every test; user is the id the app received at start-up, and
		// incidents seeded for it show up in its list.
		home = AppDriver.startApp();
		user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
	}

	@Test
	public void openShowsTheFirstPageScrollingToTheEndLoadsTheRestAndATapOpensTheReport() throws Exception {
		// 25 incidents is one full page of 20 plus 5, so the header first reads "20 of 25" and
		// later "25 of 25".
		for (int i = 1; i <= 25; i++) {
			Server.incident(user, "Hydrant " + i, null, null);
		}
		home.findViewById(R.id.fo_open_button).performClick();
		ReportList list = (ReportList) AppDriver.next();
		String texts = AppDriver.waitForText(list, "Incidents - 20 of 25 results");
		// The failure message is the whole screen text, so a missing row shows what was there
		// instead.
		assertTrue(texts, texts.contains("Hydrant 25 | Incident"));

		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Selecting row 19, the last of the first 20, brings the end of the list into view, which
		// is what makes the list ask for the remaining 5; frames(100) lets the UI run for that.
		lv.setSelection(19);
		AppDriver.frames(100);
		texts = AppDriver.waitForText(list, "Incidents - 25 of 25 results");
		// After the second page arrives, the adapter holds every seeded report.
		assertEquals(25, lv.getAdapter().getCount());

		AppDriver.pick(lv, "Hydrant 5");
		ViewReport view = (ViewReport) AppDriver.next();
		AppDriver.waitForText(view, "Hydrant 5");
		assertEquals("Hydrant 5", view.getSupportActionBar().getTitle());
	}

	@Test
	public void searchFromTheActionBarFiltersTheListAndCancelClearsIt() throws Exception {
		Server.incident(user, "Leak on Elm St", null, null);
		Server.incident(user, "Leak on Oak Ave", null, null);
		Server.incident(user, "Broken bench", null, null);

		// the home screen's search opens the list searching
		search(home, "leak");
		// search() only peeked at the started intent, so next() can still start the list from it.
		ReportList list = (ReportList) AppDriver.next();
		String texts = AppDriver.waitForText(list, "Incidents - 2 of 2 results - leak");
		assertFalse(texts, texts.contains("Broken bench"));
		// cancelSearch is shown while a query filters the list, and after a cancel it goes back to
		// GONE.
		assertEquals(View.VISIBLE, list.findViewById(R.id.cancelSearch).getVisibility());

		list.findViewById(R.id.cancelSearch).performClick();
		texts = AppDriver.waitForText(list, "Incidents - 3 of 3 results");
		assertTrue(texts, texts.contains("Broken bench"));
		assertEquals(View.GONE, list.findViewById(R.id.cancelSearch).getVisibility());

		// the list's own search comes back to it as a new intent
		search(list, "bench");
		// The list's own search targets ReportList again; getNextStartedActivity takes that intent
		// from the queue and hands it to the list already open, instead of starting a second list.
		AppDriver.newIntent(list, AppDriver.app().getNextStartedActivity());
		texts = AppDriver.waitForText(list, "Incidents - 1 of 1 results - bench");
		assertFalse(texts, texts.contains("Leak on"));
	}

	@Test
	public void sortAndTypeChangesQueryTheListAgain() throws Exception {
		Server.incident(user, "Pothole on Main St", null, null);
		Server.incident(user, "Broken bench", null, null);
		home.findViewById(R.id.fo_open_button).performClick();
		ReportList list = (ReportList) AppDriver.next();
		AppDriver.waitForText(list, "Incidents - 2 of 2 results");
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// The first row is read before sorting, so a changed first row after the pick shows the
		// sort took effect.
		AppDriver.waitForFirstRow(lv, "Broken bench");

		// The sort and type buttons live on the home screen, while lv still belongs to the list,
		// which must refresh once back() returns to it.
		home.findViewById(R.id.sort).performClick();
		AppDriver.next();
		AppDriver.pick("Name Desc");
		AppDriver.back();
		AppDriver.waitForFirstRow(lv, "Pothole on Main St");

		home.findViewById(R.id.recordType).performClick();
		AppDriver.next();
		AppDriver.pick("Inspections");
		AppDriver.back();
		// No inspections were seeded, so the re-query for the new type gives an empty header.
		AppDriver.waitForText(list, "Inspections - 0 of 0 results");
	}

	@Test
	public void aMainPhotoOnS3IsLinkedAtTheSizeAsked() throws Exception {
		// The upload carries one photo entry with S3 id b1, which the report exposes as its main
		// photo.
		Server.upload(user, "<Report reportType=\"1\"><Detail detailType=\"101\"><![CDATA[Broken bench]]></Detail>"
				+ "<photos><photo><detailTypeId>109</detailTypeId><s3id>b1</s3id></photo></photos></Report>");
		home.findViewById(R.id.fo_open_button).performClick();
		ReportList list = (ReportList) AppDriver.next();
		AppDriver.waitForFirstRow((ListView) list.findViewById(android.R.id.list), "Broken bench");
		// the row asked for the 90 pixel one; the large list style asks for 640
		Report report = ((AppOrderApplication) home.getApplication()).getWorkingReportType().getReports().getReports().get(0);
		// Asking for size 640 must put the size into the file name, giving "/b1.640.jpg?".
		assertTrue(report.getMainPhotoUrl(list, 640).contains("/b1.640.jpg?"));
	}

	// The user taps the search action, types and submits: the SearchView sends ACTION_SEARCH to the searchable list.
	@Test
	public void aListRecreatedAfterTheAppWasKilledRestartsTheApp() {
		// The click is not followed by next(): getNextStartedActivity takes the intent so the list
		// can be built by hand in a fresh state.
		home.findViewById(R.id.fo_open_button).performClick();
		Intent open = AppDriver.app().getNextStartedActivity();
		// Android recreates the list in a new process, which has no start-up data yet
		((AppOrderApplication) home.getApplication()).setStartupData(null);
		ActivityController<ReportList> list = Robolectric.buildActivity(ReportList.class, open).create();
		// Without start-up data the list finishes during create, before it shows anything.
		assertTrue(list.get().isFinishing());
		list.destroy();
		// Once finished and destroyed, the list has started Startup, so the app runs its start-up
		// again.
		assertEquals(Startup.class.getName(), AppDriver.app().getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Taps the search action, waits for the SearchView to appear, and submits the text. It then
	 * checks that an ACTION_SEARCH intent aimed at ReportList was started. peekNextStartedActivity
	 * leaves the intent queued for the caller's next() or newIntent.
	 */
	private void search(Activity activity, String text) {
		activity.getWindow().getDecorView().findViewById(R.id.search).performClick();
		AppDriver.frames(100);
		SearchView searchView = AppDriver.first(activity.getWindow().getDecorView(), SearchView.class);
		searchView.setQuery(text, true);
		Intent intent = AppDriver.app().peekNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		assertEquals(ReportList.class.getName(), intent.getComponent().getClassName());
	}
}
