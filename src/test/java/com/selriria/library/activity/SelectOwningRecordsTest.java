/*
 * Checks new-record creation for a report type owned by records of another type. It picks that
 * type on the second tab of the type picker and taps New, which opens the owner chooser before the
 * form. After an owner is picked, the chooser finishes and the edit form opens. Submitting stores
 * a report on the backend whose counter holds the typed text and whose owningReport holds 501.
 */
package com.selriria.library.activity;

import static com.selriria.library.AppDriver.back;
import static com.selriria.library.AppDriver.menu;
import static com.selriria.library.AppDriver.next;
import static com.selriria.library.AppDriver.pick;
import static com.selriria.library.AppDriver.startApp;
import static com.selriria.library.Form.type;
import static com.selriria.library.Server.parse;
import static com.selriria.library.Server.storedReport;
import static com.selriria.library.Server.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Form;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * New for a report type owned by records of another type (the seed's "Job tasks", owned by a "Site", picked on the
 * Records tab): the owner is chosen first, and the new record goes to the server under it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectOwningRecordsTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void newChoosesTheOwnerFirst() throws Exception {
		Activity home = startApp();
		// Opens the type picker; its tab at index 1 lists the owned types.
		home.findViewById(R.id.recordType).performClick();
		((SherlockFragmentActivity) next()).getSupportActionBar().getTabAt(1).select();
		AppDriver.frames(100);
		pick("Job tasks");
		back();
		// For an owned type, New first starts the owner chooser and not the edit form.
		Activity owners = Form.newReport(home);
		assertEquals(SelectOwningRecords.class, owners.getClass());
		assertEquals("Select Sites", String.valueOf(((SherlockFragmentActivity) owners).getSupportActionBar().getTitle()));
		String sites = AppDriver.texts(owners.findViewById(android.R.id.list));
		// Each site row ends with " | " because texts joins every text view's content that way.
		assertTrue(sites, sites.contains("Central Office | ") && sites.contains("Hilltop Reservoir | "));
		pick("North Pump Station");

		Activity form = next();
		// Picking an owner finishes the chooser and hands over to the form.
		assertTrue(owners.isFinishing());
		assertEquals(ReportEdit.class, form.getClass());
		type(form, "Task", "Replace the intake gasket");
		menu(R.id.submit);
		// The submitted report is read back from the backend as XML.
		Element stored = parse(storedReport());
		assertEquals("Replace the intake gasket", stored.getElementsByTagName("counter").item(0).getTextContent());
		// owningReport links the new task to the chosen site.
		assertEquals("501", text(stored, "owningReport"));
	}
}
