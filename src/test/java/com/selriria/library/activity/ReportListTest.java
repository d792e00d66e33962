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
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Browse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browse.Searchables.class)
public class ReportListTest {
	private Backend backend;
	private Activity home;
	private String user;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
		home = AppDriver.startApp();
		user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void openShowsTheFirstPageScrollingToTheEndLoadsTheRestAndATapOpensTheReport() throws Exception {
		for (int i = 1; i <= 25; i++) {
			Browse.incident(user, "Hydrant " + i, null, null);
		}
		home.findViewById(R.id.fo_open_button).performClick();
		ReportList list = (ReportList) AppDriver.next();
		String texts = Browse.waitForText(list, "Incidents - 20 of 25 results");
		assertTrue(texts, texts.contains("Hydrant 25 | Incident"));

		ListView lv = (ListView) list.findViewById(android.R.id.list);
		lv.setSelection(19);
		Browse.frames(100);
		texts = Browse.waitForText(list, "Incidents - 25 of 25 results");
		assertEquals(25, lv.getAdapter().getCount());

		Browse.tapRow(lv, "Hydrant 5 |");
		ViewReport view = (ViewReport) AppDriver.next();
		Browse.waitForText(view, "Hydrant 5");
		assertEquals("Hydrant 5", view.getSupportActionBar().getTitle());
	}

	@Test
	public void searchFromTheActionBarFiltersTheListAndCancelClearsIt() throws Exception {
		Browse.incident(user, "Leak on Elm St", null, null);
		Browse.incident(user, "Leak on Oak Ave", null, null);
		Browse.incident(user, "Broken bench", null, null);

		// the home screen's search opens the list searching
		search(home, "leak");
		ReportList list = (ReportList) AppDriver.next();
		String texts = Browse.waitForText(list, "Incidents - 2 of 2 results - leak");
		assertFalse(texts, texts.contains("Broken bench"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.cancelSearch).getVisibility());

		list.findViewById(R.id.cancelSearch).performClick();
		texts = Browse.waitForText(list, "Incidents - 3 of 3 results");
		assertTrue(texts, texts.contains("Broken bench"));
		assertEquals(View.GONE, list.findViewById(R.id.cancelSearch).getVisibility());

		// the list's own search comes back to it as a new intent
		search(list, "bench");
		Browse.newIntent(list, AppDriver.app().getNextStartedActivity());
		texts = Browse.waitForText(list, "Incidents - 1 of 1 results - bench");
		assertFalse(texts, texts.contains("Leak on"));
	}

	@Test
	public void sortAndTypeChangesQueryTheListAgain() throws Exception {
		Browse.incident(user, "Pothole on Main St", null, null);
		Browse.incident(user, "Broken bench", null, null);
		home.findViewById(R.id.fo_open_button).performClick();
		ReportList list = (ReportList) AppDriver.next();
		Browse.waitForText(list, "Incidents - 2 of 2 results");
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		Browse.waitForFirstRow(lv, "Broken bench");

		home.findViewById(R.id.sort).performClick();
		Browse.tapRow((ListView) AppDriver.next().findViewById(android.R.id.list), "Name Desc");
		Browse.waitForFirstRow(lv, "Pothole on Main St");

		home.findViewById(R.id.recordType).performClick();
		Browse.tapRow((ListView) AppDriver.next().findViewById(android.R.id.list), "Inspections");
		Browse.waitForText(list, "Inspections - 0 of 0 results");
	}

	// The user taps the search action, types and submits: the SearchView sends ACTION_SEARCH to the searchable list.
	private void search(Activity activity, String text) {
		activity.getWindow().getDecorView().findViewById(R.id.search).performClick();
		Browse.frames(100);
		SearchView searchView = Browse.first(activity.getWindow().getDecorView(), SearchView.class);
		searchView.setQuery(text, true);
		Intent intent = AppDriver.app().peekNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		assertEquals(ReportList.class.getName(), intent.getComponent().getClassName());
	}
}
