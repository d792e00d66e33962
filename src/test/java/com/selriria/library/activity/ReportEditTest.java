/*
 * Runs the Incidents form from end to end. Each test starts the app, opens a form through the Form
 * helpers, works its rows with the statically imported tap, pick, type and back, and submits from
 * the menu. Submitted reports are read back from the test backend with storedReport, parse, detail
 * and text, which look up details by their detail type id. submitAndReturnTo takes a form through
 * its reporter prompt, its review and the upload dialogs. It then pops screens until the home
 * screen is on top again, which the clone test relies on between its three submits.
 */
package com.selriria.library.activity;

import static com.selriria.library.AppDriver.back;
import static com.selriria.library.AppDriver.menu;
import static com.selriria.library.AppDriver.next;
import static com.selriria.library.AppDriver.pick;
import static com.selriria.library.AppDriver.pressBack;
import static com.selriria.library.AppDriver.startApp;
import static com.selriria.library.AppDriver.top;
import static com.selriria.library.Form.tap;
import static com.selriria.library.Form.type;
import static com.selriria.library.Form.value;
import static com.selriria.library.Server.detail;
import static com.selriria.library.Server.parse;
import static com.selriria.library.Server.storedReport;
import static com.selriria.library.Server.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;
import com.selriria.library.activity.detail.Review;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * The new-report form of a report type edited in one screen (the seed's "Incidents"): New and Clone on the home
 * screen, its rows, submit, sticky values and the discard prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportEditTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void newShowsEveryDetailRowAndSubmitUploadsTheReport() throws Exception {
		Activity home = startApp();
		Activity form = Form.newReport(home);
		assertEquals(ReportEdit.class, form.getClass());
		String rows = AppDriver.texts(form.findViewById(R.id.listDetail));
		// Every detail row label must appear followed by the separator, so no label can match only
		// as part of a longer one.
		for (String name : new String[] { "Title", "Category", "Location", "Site", "Copy from site", "Priority",
				"Date noticed", "Description", "Photos", "Voice note", "Reporter", "Assign to", "Signature", "Video",
				"Follow-up", "Time noticed", "Nearby sites", "Asset tag", "Perform By", "Activity" }) {
			assertTrue(name + " in " + rows, rows.contains(name + " | "));
		}
		// Priority starts at its default of Medium.
		assertEquals("Medium", value(form, "Priority"));

		type(form, "Title", "Burst main on 5th Ave");
		tap("Category");
		pick("Pothole");
		back();
		((Spinner) form.findViewById(R.id.spinner)).setSelection(1);
		// The form's spinner is set to its second entry; idle lets its selection handling run
		// before submit.
		AppDriver.idle();
		menu(R.id.submit);
		// Submit first stops at an Attention prompt; Continue goes on to the Review screen.
		AppDriver.click(AppDriver.dialog("Attention"), "Continue");
		Activity review = next();
		assertEquals(Review.class, review.getClass());
		assertTrue(AppDriver.texts(review.findViewById(R.id.listDetail)).contains("Category | Pothole | "));
		menu(R.id.submit);
		AppDriver.dialog("Uploading");

		Element stored = parse(storedReport());
		// Text details keep what was typed under value, while list details keep the chosen item's
		// id under selection, for example 1024 for Pothole in detail 102.
		assertEquals("Burst main on 5th Ave", text(detail(stored, "101"), "value"));
		assertEquals("1024", text(detail(stored, "102"), "selection"));
		assertEquals("1062", text(detail(stored, "106"), "selection"));
		// assignedToId is read from the report element itself, not from a detail.
		assertEquals("2", text(stored, "assignedToId"));
		AppDriver.click(AppDriver.dialog("Upload Complete"), "OK");
		// The first back leaves the review and the second leaves the form, returning to the home
		// screen.
		back();
		assertSame(home, back());
	}

	@Test
	public void cloneShowsTheLastReportInAFormOfItsOwnAndNewOnlyItsStickyValues() throws Exception {
		Activity home = startApp();
		// Uploads an existing report with a title and a category selection, and keeps its id for
		// the final check.
		String id = Server.upload(((AppOrderApplication) home.getApplication()).getStartupData().getUser(), "<Report reportType=\"1\">"
				+ "<Detail detailType=\"101\"><![CDATA[Streetlight out]]></Detail><Detail detailType=\"102\" selection=\"1022\"/></Report>");
		Form.openReport(home, "Streetlight out");
		menu(R.id.edit);
		Activity form = next();
		// The edit form fills its rows after it opens, so the test waits for the loaded title.
		AppDriver.waitForText(form, "Title | Streetlight out");
		type(form, "Title", "Streetlight flickering");
		((EditText) tap("Description").findViewById(R.id.editedText)).setText("Flickers after dark.");
		// pressBack closes the description editor, and back pops it so the form is on top again.
		pressBack();
		back();
		// Priority is changed here so that the last step can show it carried over to a new report.
		tap("Priority");
		pick("High");
		back();
		submitAndReturnTo(home);

		home.findViewById(R.id.fo_clone_button).performClick();
		form = next();
		assertEquals(ReportEdit.class, form.getClass());
		// Clone copies the last submitted report's values into a new ReportEdit form.
		assertEquals("Streetlight flickering", Form.field(form, "Title").getText().toString());
		assertEquals("Flickers after dark.", value(form, "Description"));
		// the clone's changes go to a report of its own, and the edited one keeps its title
		type(form, "Title", "Streetlight flickering on Elm");
		submitAndReturnTo(home);
		String texts = AppDriver.texts(Form.openReport(home, "Streetlight out").findViewById(R.id.listDetail));
		assertTrue(texts, texts.contains("Title | Streetlight flickering | "));
		// The edited report is opened and submitted again unchanged, so its stored counter still
		// holds the edited title.
		menu(R.id.edit);
		next();
		submitAndReturnTo(home);
		String stored = Server.get("report/getXml?id=" + id);
		assertTrue(stored, stored.contains("<counter><![CDATA[Streetlight flickering]]>"));

		form = Form.newReport(home);
		// A new report keeps only the sticky Priority, while Title and Description start empty.
		assertEquals("High", value(form, "Priority"));
		assertEquals("", Form.field(form, "Title").getText().toString());
		assertEquals("", value(form, "Description"));
	}

	/** Submits the form past its reporter prompt and its review, then goes back to the home screen. */
	private static void submitAndReturnTo(Activity home) {
		menu(R.id.submit);
		AppDriver.click(AppDriver.dialog("Attention"), "Continue");
		next();
		menu(R.id.submit);
		AppDriver.click(AppDriver.dialog("Upload Complete"), "OK");
		// Pops until the home screen is on top; pressBack is only sent to screens not already
		// finishing, and back then removes whatever is on top.
		while (top() != home) {
			if (!top().isFinishing()) {
				pressBack();
			}
			back();
		}
	}

	@Test
	public void backAsksToDiscardTheChanges() {
		Activity form = Form.newReport(startApp());
		type(form, "Title", "Half typed");

		// The first back over an edited form asks before leaving, and Cancel keeps the form open.
		pressBack();
		AlertDialog discard = AppDriver.dialog("Attention");
		assertEquals("Discard changes?", shadowOf(discard).getMessage());
		AppDriver.click(discard, "Cancel");
		assertFalse(form.isFinishing());

		// Yes discards the typed title and finishes the form.
		pressBack();
		AppDriver.click(AppDriver.dialog("Attention"), "Yes");
		assertTrue(form.isFinishing());
	}

	// DetailTypeWrapper.proceed: the first missing required field stops the submit, then a suggested one asks
	// Enter (stay) or Continue
	@Test
	public void submitChecksRequiredThenSuggestedDetails() {
		Activity home = startApp();
		Activity form = Form.newReport(home);
		AppOrderApplication app = (AppOrderApplication) form.getApplication();

		// On an empty form, the first required row, Title, is reported first, and each submit
		// names only one missing field.
		menu(R.id.submit);
		AlertDialog required = AppDriver.dialog("Attention");
		assertEquals("Title is required.", shadowOf(required).getMessage());
		AppDriver.click(required, "OK");
		type(form, "Title", "Graffiti on the pump house");
		menu(R.id.submit);
		assertEquals("Category is required.", shadowOf(AppDriver.dialog("Attention")).getMessage());

		tap("Category");
		pick("Graffiti");
		back();
		menu(R.id.submit);
		// Once the required fields are filled, a suggested field still prompts before the upload
		// goes ahead.
		AlertDialog suggested = AppDriver.dialog("Attention");
		assertEquals("Please tell us how to reach you.", shadowOf(suggested).getMessage());
		// Enter keeps the user on the form, so no activity starts and nothing is queued for
		// upload.
		AppDriver.click(suggested, "Enter");
		AppDriver.idle();
		assertNull(AppDriver.app().getNextStartedActivity());
		assertSame(form, top());
		assertTrue(app.getUploads().getUploads().isEmpty());
	}
}
