/*
 * Robolectric tests of the incident list's paging. Each test seeds incidents for the signed-in
 * user on the test server and opens the list from the home screen's open button. It then scrolls
 * to the end to load the next page and waits for the header count. Last, it compares the off, qty
 * and search parts of every list request that ReportParser logged. setUp fills the shared home
 * activity and user that every test and helper reads.
 */
package com.selriria.library.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.activity.ReportList;
import com.selriria.library.xml.ReportParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportEndlessAdapterTest {
	/**
	 * Each test runs against the backend that AppDriver.BackendRule provides.
	 */
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;
	private String user;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
		// The incidents seeded below are created for this user, so the list opened from home shows
		// them.
		user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
	}

	@Test
	public void eachPageStartsAfterTheRowsDownloadedAndAppendingStopsAtTheTotal() throws Exception {
		// 45 rows at 20 a page arrive as 20, 20 and 5, so three requests go out with off 0, 20 and
		// 40.
		for (int i = 1; i <= 45; i++) {
			Server.incident(user, "Valve " + i, null, null);
		}
		ReportList list = openList();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		AppDriver.waitForText(list, "Incidents - 20 of 45 results");
		scrollToEnd(lv);
		AppDriver.waitForText(list, "Incidents - 40 of 45 results");
		scrollToEnd(lv);
		AppDriver.waitForText(list, "Incidents - 45 of 45 results");
		// Extra frames give any further page load time to start, so the count and the request log
		// below would show a fourth page if one were asked for.
		AppDriver.frames(100);

		// no row waits for more
		assertEquals(45, lv.getAdapter().getCount());
		assertEquals("[off=0&qty=20, off=20&qty=20, off=40&qty=20]", pages("&scope=0").toString());
	}

	@Test
	public void theNextPagesKeepTheSearch() throws Exception {
		for (int i = 1; i <= 25; i++) {
			Server.incident(user, "Valve " + i, null, null);
		}
		// A 26th incident that does not match "valve" makes the unfiltered total 26 and the
		// searched total 25.
		Server.incident(user, "Broken bench", null, null);
		ReportList list = openList();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		AppDriver.waitForText(list, "Incidents - 20 of 26 results");
		// A search intent delivered to the open list starts paging again from off=0 with the
		// search term.
		AppDriver.newIntent(list, new Intent(list, ReportList.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "valve"));
		AppDriver.waitForText(list, "Incidents - 20 of 25 results - valve");
		scrollToEnd(lv);
		AppDriver.waitForText(list, "Incidents - 25 of 25 results - valve");

		// The first request has no search; the search restarts at off=0, and the next page keeps
		// search=valve.
		assertEquals("[off=0&qty=20, off=0&qty=20&search=valve, off=20&qty=20&search=valve]", pages("&scope=0").toString());
	}

	private ReportList openList() {
		home.findViewById(R.id.fo_open_button).performClick();
		return (ReportList) AppDriver.next();
	}

	// the user scrolls to the last row: the row that waits for more shows below it
	private static void scrollToEnd(ListView lv) {
		// While a page is pending, the last adapter item is the loading row, so count - 2 is the
		// last report row: with 20 reports loaded, the count is 21 and the selection is 19.
		lv.setSelection(lv.getAdapter().getCount() - 2);
		AppDriver.frames(100);
	}

	// the paging part of each list request: off, qty and search
	private static List<String> pages(String end) {
		List<String> ret = new ArrayList<String>();
		for (String url : AppDriver.logged(ReportParser.class)) {
			if (url.contains("report/getXmlList?")) {
				// The part kept runs from "off=" up to the first occurrence of end; a list URL
				// lacking either makes indexOf return -1 and substring throw.
				ret.add(url.substring(url.indexOf("off="), url.indexOf(end)));
			}
		}
		return ret;
	}
}
