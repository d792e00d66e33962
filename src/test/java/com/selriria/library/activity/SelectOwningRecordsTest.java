package com.selriria.library.activity;

import static com.selriria.library.FormDriver.text;
import static com.selriria.library.FormDriver.home;
import static com.selriria.library.FormDriver.menu;
import static com.selriria.library.FormDriver.next;
import static com.selriria.library.FormDriver.pick;
import static com.selriria.library.FormDriver.storedReport;
import static com.selriria.library.FormDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * New for a report type owned by records of another type (the seed's "Job tasks", owned by a "Site"): the owner
 * is chosen first, and the new record goes to the server under it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectOwningRecordsTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void newChoosesTheOwnerFirst() throws Exception {
		Activity home = home();
		// the working report type becomes "Job tasks" as when one of its records is edited
		((AppOrderApplication) home.getApplication()).setWorkingReportType("4");
		home.findViewById(R.id.fo_new_button).performClick();
		Activity owners = next();
		assertEquals(SelectOwningRecords.class, owners.getClass());
		assertEquals("Select Sites", String.valueOf(((SherlockFragmentActivity) owners).getSupportActionBar().getTitle()));
		String sites = AppDriver.texts(owners.findViewById(android.R.id.list));
		assertTrue(sites, sites.contains("Central Office | ") && sites.contains("Hilltop Reservoir | "));
		pick("North Pump Station");

		Activity form = next();
		assertTrue(owners.isFinishing());
		assertEquals(ReportEdit.class, form.getClass());
		type(form, "Task", "Replace the intake gasket");
		menu(R.id.submit);
		Element stored = storedReport();
		assertEquals("Replace the intake gasket", stored.getElementsByTagName("counter").item(0).getTextContent());
		assertEquals("501", text(stored, "owningReport"));
	}
}
