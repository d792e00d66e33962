package com.selriria.library;

import static com.selriria.library.AppDriver.back;
import static com.selriria.library.AppDriver.next;
import static com.selriria.library.AppDriver.top;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.selriria.R;
import com.selriria.library.detail.Photos;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Upload;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.utility.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The report form and its detail screens as the user fills them: the rows by name, the report types, the
 * working report the app makes of them, and the upload queue it goes to.
 */
public class Form {

	/** From home: New, and the screen it opens (the new-report form of the current report type). */
	public static Activity newReport(Activity home) {
		// The click starts the new-report screen, which next() hands back.
		home.findViewById(R.id.fo_new_button).performClick();
		return next();
	}

	/** From home: the report type picked on the type list. */
	public static void reportType(Activity home, String name) {
		home.findViewById(R.id.recordType).performClick();
		next();
		AppDriver.pick(name);
		// Picking closes nothing by itself; back() returns to home with the chosen type.
		back();
	}

	/** From home: Open, then the report with this title in the list; returns the report's screen, loaded. */
	public static Activity openReport(Activity home, String title) {
		home.findViewById(R.id.fo_open_button).performClick();
		ListView lv = (ListView) next().findViewById(android.R.id.list);
		// Picking before the title shows in the list would find no row, so the wait comes first.
		AppDriver.waitForText(lv, title);
		AppDriver.pick(lv, title);
		Activity view = next();
		// Waits for the title followed by " | ", not the bare title, so the screen is loaded
		// before it is returned.
		AppDriver.waitForText(view, title + " | ");
		return view;
	}

	/** The row of the form (or a detail screen) whose name is shown as given. */
	public static ViewGroup row(Activity activity, String name) {
		View found = find(activity.findViewById(R.id.listDetail), name);
		if (found == null) {
			// The message lists every text under the form, so a misspelt or missing name can be
			// seen at once.
			throw new AssertionError("no row " + name + " in " + AppDriver.texts(activity.findViewById(R.id.listDetail)));
		}
		return (ViewGroup) found;
	}

	// the row holds R.id.left (with the name) and R.id.right (with the value or the field)
	private static View find(View v, String name) {
		View ret = null;
		if (v.getId() == R.id.name && v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
			View left = v;
			while (left != null && left.getId() != R.id.left) {
				left = (View) left.getParent();
			}
			// The row is the parent of R.id.left, so R.id.right is found under the same view.
			ret = left == null ? null : (View) left.getParent();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; ret == null && i < ((ViewGroup) v).getChildCount(); i++) {
				ret = find(((ViewGroup) v).getChildAt(i), name);
			}
		}
		return ret;
	}

	/** Taps a row of the top screen that opens a detail screen, and shows that screen. */
	public static Activity tap(String name) {
		View v = row(top(), name).findViewById(R.id.right);
		// The field under R.id.right may not take clicks itself, so the nearest ancestor with a
		// click listener is the one clicked.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		return next();
	}

	/** The text of a row's value. */
	public static String value(Activity activity, String name) {
		return ((TextView) row(activity, name).findViewById(R.id.value)).getText().toString();
	}

	/** Types into the row's inline field. */
	public static void type(Activity activity, String name, String text) {
		field(activity, name).setText(text);
	}

	public static EditText field(Activity activity, String name) {
		// The inline field is the first EditText under R.id.right.
		return edit(row(activity, name).findViewById(R.id.right), 0);
	}

	/** The i-th text field under the view. */
	public static EditText edit(View v, int i) {
		// Fields are gathered depth-first, so index 0 is the first field in layout order.
		List<EditText> found = new ArrayList<EditText>();
		edits(v, found);
		if (found.size() <= i) {
			throw new AssertionError("no field " + i + " in " + AppDriver.texts(v));
		}
		return found.get(i);
	}

	private static void edits(View v, List<EditText> found) {
		if (v instanceof EditText) {
			found.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				edits(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}

	/** Fills what the Incidents form asks before it submits: the title, a category and the reporter. */
	public static void fillIncident(Activity form) {
		// The form must be the top screen again after fillRequired, because fillReporter taps on
		// top().
		fillRequired(form);
		fillReporter();
	}

	/** Fills the reporter's name, email and phone (the form suggests them). */
	public static void fillReporter() {
		ViewGroup rows = (ViewGroup) tap("Reporter").findViewById(R.id.listDetail);
		// The indices follow the field order on the Reporter screen: 0 name, 1 email, 2 phone.
		edit(rows, 0).setText("Sam Lee");
		edit(rows, 1).setText("sam.lee@example.com");
		edit(rows, 2).setText("5035550199");
		AppDriver.pressBack();
		back();
	}

	/** Fills the Incidents form's required fields: the title and a category. */
	public static void fillRequired(Activity form) {
		type(form, "Title", "Broken bench");
		tap("Category");
		AppDriver.pick("Pothole");
		// Returns from the category list to the form.
		back();
	}

	/** Submits the form as the user does and gives the report the backend stored once "Upload Complete" shows. */
	public static String submit() {
		AppDriver.menu(R.id.submit);
		AppDriver.dialog("Upload Complete");
		// Blocks until the upload-complete broadcast and reads that report back from the backend.
		return Server.storedReport();
	}

	/** The map of a detail screen (SetLocation, SetCoordinates). */
	public static GoogleMap map(FragmentActivity screen) {
		// getMap() returns null while the map is not yet available.
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The detail of this type in the working report. */
	public static DetailTypeWrapper working(Context context, String type) {
		AppOrderApplication app = (AppOrderApplication) context.getApplicationContext();
		return app.getWorkingReportType().getDetails().findDetailTypeByType(type);
	}

	/** The report XML the app makes of what is entered now (what UploadReport queues). */
	public static String reportXml() {
		AppOrderApplication app = (AppOrderApplication) top().getApplication();
		// The top screen is the context the XML is built with.
		return app.getWorkingReportType().toXML(top());
	}

	/**
	 * Rewrites the report type saved on disk (as a new version of it would be saved) and has the app read it again.
	 */
	public static void editReportType(Activity activity, String reportTypeId, String find, String replace) throws Exception {
		File file = activity.getFileStreamPath(reportTypeId + ".rt");
		// The file is read and written as UTF-8. String.replace changes every occurrence of find,
		// not just the first.
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		if (!xml.contains(find)) {
			throw new AssertionError("no " + find + " in " + xml);
		}
		Files.write(file.toPath(), xml.replace(find, replace).getBytes("UTF-8"));
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		app.forceReportTypeRefresh(reportTypeId);
		// Runs only after the refresh, so the current report type is set again from the rewritten
		// file.
		app.setReportType(app.getReportType());
	}

	/** Queues the working report with this title as DetailActivityCore.submit does. */
	public static Upload queueReport(Activity home, String title) throws InterruptedException {
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// Detail 101 carries the title, as in Server.incident.
		app.getWorkingReportType().getDetails().findDetailTypeById(101L).setValue(title);
		app.getWorkingReportType().setClose(false);
		Upload upload = new UploadReport(home, app);
		app.upload((FragmentActivity) home, upload);
		// queue files are named by the millisecond: a user's next upload is never that close
		Thread.sleep(2);
		return upload;
	}

	/** Photos as DetailPhotos leaves them in the working report. */
	public static void addPhotos(Activity activity, String... names) {
		Photos photos = (Photos) working(activity, "photo");
		for (String fn : names) {
			// The file holds only the text "jpeg <name>", not image data. It exists so the path
			// the report names is there.
			Utilities.writeStringToFile(activity.getFileStreamPath(fn), "jpeg " + fn);
			// Images and notes are appended in step, so entry i of each list belongs to the same
			// photo.
			photos.getImages().add(fn);
			photos.getImageNotes().add("at " + fn);
		}
	}

	/** The upload's progress dialog that the screen shows. */
	public static DialogFragment uploadDialog(Activity activity) {
		// Null when no fragment carries the "upload_dialog" tag.
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("upload_dialog");
	}
}
