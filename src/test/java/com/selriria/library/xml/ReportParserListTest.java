package com.selriria.library.xml;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportParserListTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private AppOrderApplication app;
	private String user;

	@Before
	public void setUp() throws Exception {
		app = (AppOrderApplication) AppDriver.startApp().getApplication();
		user = app.getStartupData().getUser();
	}

	@Test
	public void theListQueryCarriesSearchSortScopeZoneAndOwnerPath() {
		WorkingReportType wrt = app.getWorkingReportType();
		String base = "http://127.0.0.1:8765/report/getXmlList?userid=" + user + "&reportTypeId=";

		// nearby without a known place, the user's own open reports
		assertEquals(base + "1&off=0&qty=20&scope=0", query("1", 0L, null));

		wrt.setSort(WorkingReportType.SORT_NAME);
		wrt.setScope(WorkingReportType.SCOPE_ALL_OPEN);
		assertEquals(base + "1&off=20&qty=20&search=Oak+Ave&sort=Name(asc)&scope=1", query("1", 20L, "Oak Ave"));

		// nearby the place picked on the map
		wrt.setSort(WorkingReportType.SORT_NEARBY);
		app.setManualLocation(new LatLng(45.5, -122.6));
		assertEquals(base + "1&off=0&qty=20&lat=45.5&lon=-122.6&scope=1", query("1", 0L, null));

		// records are always looked up among all
		assertEquals(base + "3&off=0&qty=20&lat=45.5&lon=-122.6&scope=2", query("3", 0L, null));

		// a type with zones asks for its zone instead of a scope
		ReportType rt = app.getReportType("1", app);
		rt.setZoneRecordTypeId("3");
		rt.setZone("Hilltop");
		assertEquals(base + "1&off=0&qty=20&lat=45.5&lon=-122.6&zone=Hilltop", query("1", 0L, null));

		// the owners chosen for the list, one known to the server and one still being uploaded
		Report site = new Report();
		site.setId("501");
		Report pending = new Report();
		pending.setUuid("9f1c");
		wrt.getOwners().add(site);
		wrt.getOwners().add(pending);
		assertEquals(base + "1&off=0&qty=20&lat=45.5&lon=-122.6&zone=Hilltop&op=501/UUID:9f1c", query("1", 0L, null));
	}

	// the URL the list request went to
	private String query(String reportTypeId, Long off, String search) {
		new ReportParser().getReportsFromServer(app, app, user, reportTypeId, off, search, null);
		List<String> urls = AppDriver.logged(ReportParser.class);
		return urls.get(urls.size() - 1);
	}
}
