/*
 * Drives the report map screen under Robolectric. Tests seed reports with locations, open the map
 * from the home screen, and wait through map() until the expected number of pins is drawn and no
 * search is still running. They then check pin titles and icons, taps on pins, paging through the
 * menu items, a refresh around a panned camera, and reports that share one place. pins() and
 * marker() read pin titles, dropping the empty " - null" suffix these reports produce. The
 * requests the map makes are checked through the URLs that AppDriver logged for ReportParser.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.xml.ReportParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportMapTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;
	private String user;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
		user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
	}

	@Test
	public void mapShowsAPinWithItsStatusIconPerReportAndATapOpensTheReport() throws Exception {
		// The id upload returns is what the tapped pin must pass as ViewReport.REPORT_ID.
		String hydrant = Server.upload(user, "<Report reportType=\"1\"><location>45.5240,-122.6752</location>"
				+ "<Detail detailType=\"101\"><![CDATA[Leaking hydrant]]></Detail></Report>");
		Server.upload(user, "<Report reportType=\"1\"><location>45.5212,-122.6731</location>"
				+ "<Detail detailType=\"101\"><![CDATA[Pothole on 3rd St]]></Detail><Task><taskTypeId>1</taskTypeId></Task></Report>");
		Server.upload(user, "<Report reportType=\"1\"><location>45.5352,-122.6497</location>"
				+ "<Detail detailType=\"101\"><![CDATA[Graffiti on fence]]></Detail></Report>");

		// Waits for exactly 3 pins, one per uploaded report.
		GoogleMap map = map(openMap(), 3);
		assertEquals("[Graffiti on fence, Pothole on 3rd St, Leaking hydrant]", pins(map).toString());
		for (Marker marker : map.getMarkers()) {
			// Only the pothole was uploaded with a Task, and its pin is expected to use the open
			// status icon; the other two use new.
			String status = marker.getTitle().startsWith("Pothole") ? "open" : "new";
			assertTrue(marker.getTitle(), marker.getIcon().getBitmap().sameAs(
					BitmapFactory.decodeFile(new File(home.getFilesDir(), "icons/status_" + status + ".png").getPath())));
		}

		map.clickMarker(marker(map, "Leaking hydrant"));
		// peek, not get, so the intent stays queued for the next() below.
		Intent intent = AppDriver.app().peekNextStartedActivity();
		assertEquals(hydrant, intent.getStringExtra(ViewReport.REPORT_ID));
		// The first next() starts the ViewReport the pin asked for.
		AppDriver.next();
		// the map asks for the report with EDIT_REPORT, so it opens in the edit form
		Activity form = AppDriver.next();
		assertEquals(ReportEdit.class, form.getClass());
		assertTrue(AppDriver.waitForText(form, "Title").contains("Leaking hydrant"));
	}

	@Test
	public void anEmptyMapSaysNoRecords() {
		// With no reports, map() waits for zero pins, and the screen shows a toast instead.
		GoogleMap map = map(openMap(), 0);
		AppDriver.toast("No records.");
		assertEquals(0, map.getMarkers().size());
	}

	@Test
	public void moreAndNext1000AddTheFollowingPagesAfterAConfirmation() throws Exception {
		// 35 incidents spaced 0.001 degrees apart in latitude, so each gets its own pin.
		for (int i = 0; i < 35; i++) {
			Server.incident(user, "Valve " + i, 45.50 + i * 0.001, -122.60);
		}
		ReportMap activity = openMap();
		GoogleMap map = map(activity, 20);
		AppDriver.waitForText(activity, "Incidents - 20 of 35 results");

		// more adds one page of 10: 20 pins become 30.
		shadowOf(activity).clickMenuItem(R.id.more);
		map(activity, 30);
		AppDriver.waitForText(activity, "Incidents - 30 of 35 results");

		// more1000 asks for confirmation first. After Yes it requests up to 1000 from offset 30,
		// which brings the remaining 5 and makes 35.
		shadowOf(activity).clickMenuItem(R.id.more1000);
		android.app.AlertDialog confirm = AppDriver.dialog("Next 1000");
		assertTrue(AppDriver.texts(confirm.getWindow().getDecorView()).contains("This could take several minutes, continue?"));
		AppDriver.click(confirm, "Yes");
		map(activity, 35);
		AppDriver.waitForText(activity, "Incidents - 35 of 35 results");

		List<String> urls = AppDriver.logged(ReportParser.class);
		// The two last requests show the offsets: more sent off=20&qty=10, then Next 1000 sent
		// off=30&qty=1000.
		assertTrue(urls.toString(), urls.get(urls.size() - 2).contains("&off=20&qty=10"));
		assertTrue(urls.toString(), urls.get(urls.size() - 1).contains("&off=30&qty=1000"));
	}

	@Test
	public void refreshSearchesAroundTheMapCentre() throws Exception {
		// Five South reports around latitude 45.40 and twenty North reports around 45.60; with 20
		// pins on the first page, none of them is South.
		for (int i = 0; i < 5; i++) {
			Server.incident(user, "South " + i, 45.40 + i * 0.001, -122.60);
		}
		for (int i = 0; i < 20; i++) {
			Server.incident(user, "North " + i, 45.60 + i * 0.001, -122.60);
		}
		ReportMap activity = openMap();
		GoogleMap map = map(activity, 20);
		assertTrue(pins(map).toString(), !pins(map).toString().contains("South"));

		// the user pans to the south and refreshes
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.40, -122.60), 14));
		// Lets the camera move settle before refresh reads the map centre.
		AppDriver.frames(100);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The refresh is first seen in the request log, whose lat and lon come from the camera
		// position set above.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.logged(ReportParser.class).toString().contains("&lat=45.4&lon=-122.6");
			}
		}));
		// The anonymous Condition below needs a final local to read the map.
		final GoogleMap m = map;
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return pins(m).toString().contains("South");
			}
		}));
		// After the refresh around the South cluster, its five reports are the first five pins, in
		// seed order.
		assertEquals("[South 0, South 1, South 2, South 3, South 4]", pins(map).subList(0, 5).toString());
	}

	@Test
	public void reportsAtOnePlaceShareAPinWhoseTapListsThem() throws Exception {
		// The first two points differ by 0.00001 degrees and count as one place; the third is
		// separate, so map() expects 2 pins.
		Server.incident(user, "Leak at the depot", 45.5231, -122.6765);
		Server.incident(user, "Broken gate at the depot", 45.52311, -122.67651);
		Server.incident(user, "Pothole on 3rd St", 45.5212, -122.6731);
		ReportMap activity = openMap();
		GoogleMap map = map(activity, 2);
		// The shared place is the second group, and it holds both depot reports.
		assertEquals(2, activity.reportGroups.get(1).size());

		// Tapping the shared pin shows list_layout with that group's reports instead of opening a
		// report.
		map.clickMarker(marker(map, "Broken gate at the depot"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_layout).getVisibility());
		ListView lv = (ListView) activity.findViewById(R.id.report_list);
		String rows = AppDriver.waitForText(lv, "Leak at the depot");
		assertTrue(rows, rows.contains("Broken gate at the depot") && !rows.contains("Pothole"));

		AppDriver.pick(lv, "Leak at the depot");
		assertEquals(ViewReport.class.getName(), AppDriver.app().peekNextStartedActivity().getComponent().getClassName());
		// Back closes the overlay list instead of leaving the map.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.list_layout).getVisibility());
	}

	/**
	 * Clicks the home screen's map button and returns the map activity it started.
	 */
	private ReportMap openMap() {
		home.findViewById(R.id.fo_map_button).performClick();
		return (ReportMap) AppDriver.next();
	}

	// the map once it shows the number of pins and no list it asked for is still out (onResume and the map's set-up
	// may each start a search)
	private static GoogleMap map(final ReportMap activity, final int pins) {
		// The map comes from the SupportMapFragment in the report_map container.
		final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.report_map)).getMap();
		if (!AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				// All three must hold at once: no ReportParser run for ReportMap is in progress,
				// the pin count matches, and the spinner is hidden.
				return !AppDriver.running(ReportParser.class, ReportMap.class) && map.getMarkers().size() == pins && activity.findViewById(R.id.spinner).getVisibility() == View.GONE;
			}
		})) {
			// On timeout, the failure lists the pins that were there.
			throw new AssertionError("pins: " + pins(map));
		}
		return map;
	}

	// the pins' titles: "counter - detail4", and these reports have no fourth list field
	private static List<String> pins(GoogleMap map) {
		List<String> ret = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			ret.add(marker.getTitle().replace(" - null", ""));
		}
		return ret;
	}

	/**
	 * Matches by prefix because titles carry a " - detail4" suffix; the first match wins.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().startsWith(title)) {
				return marker;
			}
		}
		throw new AssertionError("no pin " + title + " in " + pins(map));
	}
}
