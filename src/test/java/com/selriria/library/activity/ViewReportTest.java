/*
 * Robolectric tests of ViewReport, the screen showing one report fetched from the test backend,
 * reached by opening the report list from home and tapping a title. Each test first creates
 * reports on the server with Server.upload or Server.incident. The tests then check the review
 * rows, the parent row, editing and uploading again, deletion and a refused delete, editing
 * offline, select mode, the photo screens, the details screen and email templates. setUp keeps the
 * home activity, the application and the user id, which the server calls and the open helper use.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.utility.Uploader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewReportTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;
	private AppOrderApplication app;
	private String user;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
		app = (AppOrderApplication) home.getApplication();
		user = app.getStartupData().getUser();
	}

	@Test
	public void viewShowsEachDetailsReviewAndTheActivitiesAndAnActivityTapPerformsIt() throws Exception {
		Server.upload(user, "<Report reportType=\"1\"><Detail detailType=\"101\"><![CDATA[Leaking hydrant]]></Detail>"
				+ "<Detail detailType=\"102\" selection=\"1021\"/><Detail detailType=\"106\" selection=\"1063\"/>"
				+ "<Detail detailType=\"108\"><![CDATA[Water is pooling.]]></Detail>"
				+ "<Task><taskTypeId>1</taskTypeId><dueDate>2030-01-02 10:00:00</dueDate><note>Bring the wrench.</note></Task></Report>");
		ViewReport view = open("Leaking hydrant");
		// Waiting for the Activities heading means the fetched report has been drawn before its
		// text is checked.
		String texts = AppDriver.waitForText(view, "Activities");
		assertEquals("Leaking hydrant", view.getSupportActionBar().getTitle());
		for (String review : new String[] { "Title | Leaking hydrant", "Category | Water leak", "Priority | High",
				"Description | Water is pooling.", "Activities | Inspect | Due: | 2030-01-02 10:00:00 | Bring the wrench." }) {
			assertTrue(texts, texts.contains(review));
		}

		// Tapping the task row must start PerformTask and make that task the working report type's
		// current task.
		AppDriver.child((ViewGroup) view.findViewById(R.id.listDetail), "Inspect").performClick();
		assertEquals(PerformTask.class.getName(), AppDriver.app().getNextStartedActivity().getComponent().getClassName());
		assertEquals("Inspect", app.getWorkingReportType().getTask().getName());
	}

	@Test
	public void theParentRowOpensTheParentReportViewOnly() throws Exception {
		// Server.incident returns the new report's id, which the child report names in its parent
		// element.
		String parent = Server.incident(user, "Hilltop reservoir fence", null, null);
		Server.upload(user, "<Report reportType=\"1\"><parent>" + parent + "</parent>"
				+ "<Detail detailType=\"101\"><![CDATA[Loose post]]></Detail></Report>");
		ViewReport view = open("Loose post");
		ViewGroup details = (ViewGroup) view.findViewById(R.id.listDetail);
		// The parent shows as the first row of the detail list, labelled Incident, with the
		// parent's title.
		assertEquals("Incident | Hilltop reservoir fence | ", AppDriver.texts(details.getChildAt(0)));

		details.getChildAt(0).findViewById(R.id.row).performClick();
		// Peeking leaves the intent in Robolectric's queue, where AppDriver.next can still use it.
		Intent intent = AppDriver.app().peekNextStartedActivity();
		assertEquals(parent, intent.getStringExtra(ViewReport.REPORT_ID));
		// VIEW_ONLY is passed as the string "true".
		assertEquals("true", intent.getStringExtra(ViewReport.VIEW_ONLY));
		ViewReport parentView = (ViewReport) AppDriver.next();
		AppDriver.waitForText(parentView, "Hilltop reservoir fence");
		assertEquals("Hilltop reservoir fence", parentView.getSupportActionBar().getTitle());
	}

	@Test
	public void editAfterViewingTheParentOpensTheFilledFormAndItsUploadCarriesTheReportId() throws Exception {
		String parent = Server.incident(user, "Hilltop reservoir fence", null, null);
		String id = Server.upload(user, "<Report reportType=\"1\"><parent>" + parent + "</parent><Detail detailType=\"101\"><![CDATA[Streetlight out]]></Detail>"
				+ "<Detail detailType=\"102\" selection=\"1022\"/><Detail detailType=\"108\"><![CDATA[Dark for a week.]]></Detail></Report>");
		// Count of type 1 reports before the edit, compared with the count after the upload.
		int stored = Server.stored("1");
		ViewReport view = open("Streetlight out");
		AppDriver.waitForText(view, "Dark for a week.");
		((ViewGroup) view.findViewById(R.id.listDetail)).getChildAt(0).findViewById(R.id.row).performClick();
		AppDriver.waitForText(AppDriver.next(), "Hilltop reservoir fence");
		AppDriver.pressBack();
		AppDriver.back();

		AppDriver.menu(R.id.edit);
		Activity form = AppDriver.next();
		assertEquals(ReportEdit.class, form.getClass());
		String texts = AppDriver.waitForText(form, "Title | Streetlight out");
		assertTrue(texts, texts.contains("Category | Streetlight out") && texts.contains("Description | Dark for a week."));
		// Gives the form 600 frames to settle before its submit menu item is used; the review
		// screen gets the same below.
		AppDriver.frames(600);
		AppDriver.menu(R.id.submit);
		// the form asks for the reporter's contact, which this report has none of, then shows its review
		AppDriver.click(AppDriver.dialog("Attention"), "Continue");
		Activity review = AppDriver.next();
		AppDriver.frames(600);
		AppDriver.menu(R.id.submit);
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				// Uploader logging phone/report marks the upload as sent.
				return AppDriver.logged(Uploader.class).toString().contains("phone/report");
			}
		});
		String xml = AppDriver.logged(UploadReport.class).toString();
		// The upload carries reportId with the existing id, which ties it to the report already
		// stored.
		assertTrue(xml, xml.contains("<Report reportType=\"1\" reportVersion=\"1\" reportId=\"" + id + "\" >"));
		final String path = "report/getXml?id=" + id;
		// the server changed the report (the form added its default priority) instead of storing a new one
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				try {
					return Server.get(path).contains("<detailType>106</detailType>");
				} catch (Exception e) {
					return false;
				}
			}
		}));
		assertEquals(stored, Server.stored("1"));
		// The parent's XML must not gain the child's title: the edit went to the child's id, not
		// to the parent viewed last.
		assertFalse(Server.get("report/getXml?id=" + parent).contains("Streetlight out"));
	}

	@Test
	public void deleteAsksThenDeletesOnTheServerAndTheListDropsTheReport() throws Exception {
		Server.incident(user, "Pothole on Main St", null, null);
		Server.incident(user, "Broken bench", null, null);
		int stored = Server.stored("1");
		ViewReport view = open("Broken bench");
		// The report list under the view screen, which must drop the deleted report.
		Activity list = AppDriver.below(view);

		AppDriver.menu(R.id.deleteReport);
		AlertDialog confirm = AppDriver.dialog("Delete");
		assertTrue(AppDriver.texts(confirm.getWindow().getDecorView()).contains("Delete this record?"));
		AppDriver.click(confirm, "Delete");
		final Activity v = view;
		// The delete finishes in the background; the screen closes only afterwards.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return v.isFinishing();
			}
		}));
		assertEquals(stored - 1, Server.stored("1"));
		String texts = AppDriver.waitForText(list, "Incidents - 1 of 2 results");
		assertTrue(texts, texts.contains("Pothole on Main St") && !texts.contains("Broken bench"));
	}

	@Test
	public void aDeleteTheServerRefusesShowsTheServersMessage() throws Exception {
		String id = Server.incident(user, "Broken bench", null, null);
		ViewReport view = open("Broken bench");
		// meanwhile the report was deleted elsewhere
		assertEquals("OK", Server.get("ws/deleteReport?reportId=" + id + "&uid=" + user + "&pwd=" + app.getStartupData().getPassword()));

		AppDriver.menu(R.id.deleteReport);
		AppDriver.click(AppDriver.dialog("Delete"), "Delete");
		AlertDialog alert = AppDriver.dialog("Not Found");
		assertTrue(AppDriver.texts(alert.getWindow().getDecorView()).contains("Report " + id + " does not exist."));
		// A refused delete leaves the screen open.
		assertFalse(view.isFinishing());
	}

	@Test
	public void editingWithoutTheServerSaysNoInternetAndTheDownloadEndsCleanly() throws Exception {
		String id = Server.incident(user, "Broken bench", null, null);
		backend.stop();
		// as the map opens a report for editing
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewReport.class);
		intent.putExtra("reportId", id);
		intent.putExtra("reportTypeId", "1");
		intent.putExtra("SELECT_REPORT", "false");
		intent.putExtra("EDIT_REPORT", "true");
		// Uncaught failures on any thread are collected by swapping the default handler; the
		// finally puts the old handler back so later tests keep it.
		final List<Throwable> died = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				died.add(e);
			}
		});
		try {
			AppDriver.launch(intent);
			AppDriver.alert("No internet connectivity.");
			// The screen must close after the alert, and died being empty shows the failed
			// download threw nothing uncaught.
			assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
				public boolean holds() {
					return !AppDriver.running(ViewReport.class);
				}
			}));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertTrue(died.toString(), died.isEmpty());
	}

	@Test
	public void selectModeOffersSelectAndReturnsTheChoice() throws Exception {
		String id = Server.incident(user, "North Pump Station", null, null);
		// as SetLocation's copy-from map asks for a record
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewReport.class);
		intent.putExtra("reportId", id);
		intent.putExtra("reportTypeId", "1");
		intent.putExtra("SELECT_REPORT", "true");
		ViewReport view = (ViewReport) AppDriver.launch(intent);
		String texts = AppDriver.waitForText(view, "North Pump Station");
		// In select mode the menu offers Select and Cancel and no Edit.
		assertTrue(texts, texts.contains("Select | Cancel") && !texts.contains("Edit"));

		AppDriver.menu(R.id.select);
		assertTrue(view.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		// The caller reads the choice from the result intent's code extra, here "selected".
		assertEquals("selected", shadowOf(view).getResultIntent().getStringExtra("code"));
	}

	@Test
	public void morePhotosThanTheReviewShowsOpenViewPhotos() throws Exception {
		String id = Server.incident(user, "Graffiti on fence", null, null);
		for (int i = 0; i < 3; i++) {
			Server.post("phone/photo?userId=" + user + "&dt=2&reportId=" + id + "&detailId=109&time=" + i, Server.jpeg(800, 600));
		}
		ViewReport view = open("Graffiti on fence");
		// The review reads 3 photos, more than it shows, so a more row appears.
		AppDriver.waitForText(view, "3 photos");

		((ViewGroup) view.findViewById(R.id.more_text).getParent()).performClick();
		final Activity photos = AppDriver.next();
		assertEquals(ViewPhotos.class, photos.getClass());
		final ListView lv = (ListView) photos.findViewById(android.R.id.list);
		assertEquals(3, lv.getAdapter().getCount());
		// each row's photo comes from the server, scaled to 640 pixels wide
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				// Each check lets 20 frames pass so the image can load between polls.
				AppDriver.frames(20);
				ImageView iv = (ImageView) lv.getChildAt(0).findViewById(R.id.detailSelectIcon);
				return iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 640;
			}
		}));
	}

	@Test
	public void viewPhotoShowsOnePhotoFromTheServer() throws Exception {
		String id = Server.incident(user, "Graffiti on fence", null, null);
		Server.post("phone/photo?userId=" + user + "&dt=2&reportId=" + id + "&detailId=109&time=1", Server.jpeg(400, 300));
		ViewReport view = open("Graffiti on fence");
		// getFullReport gives the report with its photos, and the first photo of detail 109
		// supplies a URL asking for 640 pixels; the bitmap is expected to be 400 wide all the
		// same.
		Report report = app.getWorkingReportType().getFullReport(id);

		ViewPhoto.viewPhoto(view, report.getPhotos("109").get(0).getUrl(view, 640));
		final Activity photo = AppDriver.next();
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				ImageView iv = (ImageView) photo.findViewById(R.id.image);
				return iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 400;
			}
		}));
	}

	@Test
	public void aPhotoOnS3IsLinkedAtTheSizeAsked() throws Exception {
		Server.upload(user, "<Report reportType=\"1\"><Detail detailType=\"101\"><![CDATA[Graffiti on fence]]></Detail>"
				+ "<photos><photo><detailTypeId>109</detailTypeId><s3id>g1</s3id></photo></photos></Report>");
		ViewReport view = open("Graffiti on fence");
		AppDriver.waitForText(view, "Photos");
		// the review showed it at 640 pixels; the edit screen's gallery asks for 90
		assertTrue(app.getWorkingReportType().getReport().getPhotos("109").get(0).getUrl(view, 90).contains("/g1.90.jpg?"));
	}

	@Test
	public void viewDetailsShowsTheReviewsOfTheCurrentDetailsParts() throws Exception {
		Server.upload(user, "<Report reportType=\"1\"><Detail detailType=\"101\"><![CDATA[Leaking hydrant]]></Detail>"
				+ "<Detail detailType=\"111\"><Detail detailType=\"1111\"><![CDATA[Sam Lee]]></Detail>"
				+ "<Detail detailType=\"1112\"><![CDATA[sam.lee@example.com]]></Detail></Detail></Report>");
		ViewReport view = open("Leaking hydrant");
		AppDriver.waitForText(view, "Sam Lee");
		// the detail a screen shows the parts of
		app.getWorkingReportType().setCurrent(app.getWorkingReportType().getReport().getDetailWrappers().findDetailTypeById(111L));

		// ViewDetails shows the current detail set just above, so setCurrent must come before the
		// launch.
		Activity details = AppDriver.launch(new Intent(view, ViewDetails.class));
		String texts = AppDriver.texts(details.findViewById(R.id.listDetail));
		assertTrue(texts, texts.contains("Name | Sam Lee") && texts.contains("Email | sam.lee@example.com"));
	}

	// the email row's send button fills the template in with the report's values, a currency's "$" as it shows
	@Test
	public void emailTemplateTakesAValueWithADollarSign() throws Exception {
		// #mvalue# and #value# both fill in 2044's 250 with its dollar sign, and the $ is taken as
		// plain text.
		assertEquals("Estimate $250 ($250)", emailTemplate("Estimate #mvalue#2044 (#value#2044)"));
	}

	// a field whose id starts another field's id is filled in only where its own id stands
	@Test
	public void emailTemplateFillsInEachFieldByItsWholeId() throws Exception {
		// #mvalue#204 is filled with the group's parts, while #mvalue#2045 stays its own field,
		// giving 3, and is not read as 204 followed by 5.
		assertEquals("Measurements: $250, 3, 0 entry. Valves: 3", emailTemplate("Measurements: #mvalue#204. Valves: #mvalue#2045"));
	}

	// an Inspection with a template on "Send copy to", viewed, and that template picked; the mail's text
	private String emailTemplate(String template) throws Exception {
		// editReportType swaps Send copy to's name in report type 2 for the same name followed by
		// a detail type 2071 whose description is the template; the uploaded report then fills
		// 204's parts and 207.
		Form.reportType(home, "Inspections");
		Form.editReportType(home, "2", "<name><![CDATA[Send copy to]]></name>", "<name><![CDATA[Send copy to]]></name><detailTypes>"
				+ "<detailType id='2071'><name>Estimate</name><type>item</type><description>" + template + "</description></detailType></detailTypes>");
		Server.upload(user, "<Report reportType=\"2\"><Detail detailType=\"201\"><![CDATA[Hydrant check]]></Detail>"
				+ "<Detail detailType=\"204\"><Detail detailType=\"2044\"><![CDATA[250]]></Detail><Detail detailType=\"2045\"><![CDATA[3]]></Detail></Detail>"
				+ "<Detail detailType=\"207\"><![CDATA[crew@riverton.example]]></Detail></Report>");
		ViewReport view = open("Hydrant check");
		Form.row(view, "Send copy to").findViewById(R.id.button).performClick();
		// the templates offered: Blank, then the detail's own
		shadowOf(AppDriver.dialog("Template")).clickOnItem(1);
		// The send button starts a chooser, so the mail intent is found in its EXTRA_INTENT.
		Intent mail = AppDriver.app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		return mail.getStringExtra(Intent.EXTRA_TEXT);
	}

	// the user opens the list and taps the report
	private ViewReport open(String title) {
		return (ViewReport) Form.openReport(home, title);
	}
}
