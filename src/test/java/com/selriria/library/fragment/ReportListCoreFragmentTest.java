/*
 * Checks a host app's subclass of ReportListCoreFragment from end to end. Host adds
 * ExampleReportListFragment for report type 1 into a FrameLayout. The test creates two incidents
 * on the server for the app's user, waits for the results header, checks the row order, and then
 * taps a row to see that ViewReport is started.
 */
package com.selriria.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.activity.ViewReport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportListCoreFragmentTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/** The host app's screen holding the example list of Incidents. */
	public static class Host extends SherlockFragmentActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout frame = new FrameLayout(this);
			frame.setId(R.id.list_layout);
			setContentView(frame);
			// The frame is given R.id.list_layout so that the fragment transaction has a container
			// id to add into. The report type id is passed as the string '1'.
			getSupportFragmentManager().beginTransaction().add(R.id.list_layout, ExampleReportListFragment.newInstance("1")).commit();
		}
	}

	@Test
	public void aHostAppsSubclassListsTheReportsAndOpensATappedOne() throws Exception {
		Activity home = AppDriver.startApp();
		String user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
		Server.incident(user, "Valve 1", null, null);
		Server.incident(user, "Valve 2", null, null);

		Activity host = AppDriver.launch(new Intent(home, Host.class));
		// The returned texts show the rows in order, with the incident created last listed first.
		String texts = AppDriver.waitForText(host, "Incidents - 2 of 2 results");
		assertTrue(texts, texts.contains("Valve 2 | Incident | Valve 1 | Incident"));

		AppDriver.pick((ListView) host.findViewById(android.R.id.list), "Valve 1");
		// The tap must start an activity, and getNextStartedActivity returns the intent
		// Robolectric recorded for it.
		Intent intent = AppDriver.app().getNextStartedActivity();
		assertEquals(ViewReport.class.getName(), intent.getComponent().getClassName());
	}
}
