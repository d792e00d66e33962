/*
 * Robolectric tests for details that point at records. Each opens a new report and taps a row to
 * reach a record picker, picks or checks records, and returns. It then checks the row text and the
 * detail in the report XML. The last test first downloads report type 1's incidents and edits that
 * type's XML to add a detail filtered by Site. list() joins the texts of the top activity's list.
 */
package com.selriria.library.detail;

import static com.selriria.library.AppDriver.back;
import static com.selriria.library.AppDriver.pick;
import static com.selriria.library.AppDriver.pressBack;
import static com.selriria.library.AppDriver.startApp;
import static com.selriria.library.Form.reportXml;
import static com.selriria.library.Form.tap;
import static com.selriria.library.Form.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Form;
import com.selriria.library.activity.detail.SelectRecord2;
import com.selriria.library.activity.detail.SelectRecord;
import com.selriria.library.domain.SyncReportType;
import com.selriria.library.utility.Downloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The record pickers (SelectRecord, SelectRecord2) of the details that refer to records: refersTo, hasMany,
 * copyFrom and a refersTo filtered by another field's record.
 */
@RunWith(RobolectricTestRunner.class)
public class ManyToOneTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	private static String list() {
		// Row texts come joined with " | ", as the "Leaking hydrant | " check below shows.
		return AppDriver.texts(AppDriver.top().findViewById(android.R.id.list));
	}

	@Test
	public void refersToStoresTheChosenRecord() {
		Activity form = Form.newReport(startApp());
		// tap returns the activity it opened, so its class shows which picker the detail uses.
		Activity select = tap("Site");
		assertEquals(SelectRecord.class, select.getClass());
		pick("Hilltop Reservoir");
		back();

		assertEquals("Hilltop Reservoir", value(form, "Site"));
		// refersTo keeps the record's id as an attribute and no value: Hilltop Reservoir is record
		// 502.
		assertTrue(reportXml().contains("<Detail detailType=\"104\" refersTo=\"502\"/>"));
	}

	@Test
	public void hasManyStoresTheCheckedRecords() {
		Activity form = Form.newReport(startApp());
		Activity select = tap("Nearby sites");
		ListView records = (ListView) select.findViewById(android.R.id.list);
		// Three site records are offered.
		assertEquals(3, records.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			// getView builds each row so its text can be read; every row but Central Office gets
			// checked.
			View row = records.getAdapter().getView(i, null, records);
			if (!AppDriver.texts(row).contains("Central Office")) {
				((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
			}
		}
		// pressBack closes the picker with the checks in place, and back settles on the form.
		pressBack();
		back();

		String sites = value(form, "Nearby sites");
		assertTrue(sites, sites.contains("Hilltop Reservoir") && sites.contains("North Pump Station") && !sites.contains("Central"));
		String xml = reportXml();
		// The ids are stored as a bracketed list in CDATA; either order is accepted.
		assertTrue(xml, xml.contains("<Detail detailType=\"117\"><![CDATA[[502,501]]]></Detail>")
				|| xml.contains("<Detail detailType=\"117\"><![CDATA[[501,502]]]></Detail>"));
	}

	@Test
	public void copyFromCopiesTheRecordsValues() {
		Activity form = Form.newReport(startApp());
		tap("Copy from site");
		pick("Central Office");
		back();

		// The row shows the copied record's name and phone, and the form's Name and Phone fields
		// take the same values.
		assertEquals("Central Office, 5035550100", value(form, "Copy from site"));
		assertEquals("Central Office", Form.field(form, "Name").getText().toString());
		assertEquals("5035550100", Form.field(form, "Phone").getText().toString());
		// copyFrom 105 nests the copied values as sub-details 301 and 303.
		assertTrue(reportXml().contains("<Detail detailType=\"105\"><Detail detailType=\"301\"><![CDATA[Central Office]]></Detail>"
				+ "<Detail detailType=\"303\"><![CDATA[5035550100]]></Detail></Detail>"));
	}

	// SelectRecord2 offers only the records that refer to the record chosen in the filterFrom field
	@Test
	public void filterFromOffersTheRecordsReferringToTheOtherFieldsRecord() throws Exception {
		Activity home = startApp();
		SyncReportType incidents = new SyncReportType();
		incidents.setId(1L);
		// Downloads report type 1's incidents so the new detail's picker has records to list.
		new Downloader(home).downloadReports(incidents);
		// Inserts detail 119 before 105: a refersTo pointing at report type 1 and filtered from
		// detail 104, the Site row.
		Form.editReportType(home, "1", "<detailType id='105'>", "<detailType id='119'>"
				+ "<name><![CDATA[Earlier incident]]></name><type><![CDATA[refersTo]]></type><refersTo>1</refersTo>"
				+ "<refersToName>Incident</refersToName><filterFrom>104</filterFrom></detailType><detailType id='105'>");
		Activity form = Form.newReport(home);
		tap("Site");
		// The site picked here is the record that the filter of 119 uses.
		pick("North Pump Station");
		back();

		Activity select = tap("Earlier incident");
		assertEquals(SelectRecord2.class, select.getClass());
		// Only one incident refers to North Pump Station.
		assertEquals("Leaking hydrant | ", list());
		pick("Leaking hydrant");
		back();
		assertEquals("Leaking hydrant", value(form, "Earlier incident"));
		// The picked incident is record 521.
		assertTrue(reportXml().contains("<Detail detailType=\"119\" refersTo=\"521\"/>"));
	}
}
