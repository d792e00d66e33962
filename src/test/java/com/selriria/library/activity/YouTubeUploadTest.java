/*
 * Robolectric tests that drive a report with a video detail through submission into the
 * YouTubeUpload screen. The screen asks for a Google account through the system account picker,
 * uploads the clip, finishes with RESULT_OK, and the report then reaches the server carrying the
 * returned video id. Other tests cover a screen relaunched with no startup data, a cancelled
 * picker, a title the service refuses, and a file that cannot be read. setUp registers one Google
 * account before each test. pickAccount answers the picker the screen started for a result, and
 * video and uploadScreen build the inputs.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;
import com.selriria.library.detail.YouTubeVideo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class YouTubeUploadTest {
	/**
	 * The same name is added to the AccountManager in setUp and handed back by pickAccount as the
	 * picker's choice.
	 */
	private static final String ACCOUNT = "pat.rivera@gmail.com";
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Before
	public void setUp() throws Exception {
		// Runs first in each test, ahead of any screen that could make a request.
		Server.redirectOutsideHosts();
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// The "com.google" type here matches the account type pickAccount returns in its result
		// extras.
		shadowOf(accounts).addAccount(new Account(ACCOUNT, "com.google"));
	}

	/**
	 * Writes 30000 pseudo-random bytes under the cache dir. The Random is seeded with
	 * name.hashCode(), so a given name always yields the same content, and a later call with that
	 * name overwrites the file. The bytes are later compared with what the backend stored.
	 */
	private static File video(Context context, String name) throws IOException {
		byte[] bytes = new byte[30000];
		new Random(name.hashCode()).nextBytes(bytes);
		File file = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/** The account picker's answer: the chosen account, or RESULT_CANCELED with none. */
	private static void pickAccount(Activity upload, String account) {
		// The upload screen must already have started the picker for a result; this takes that
		// start off the activity shadow's queue.
		Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
		// The same start is also recorded at application level; draining it keeps later
		// getNextStartedActivity calls from seeing the picker.
		AppDriver.app().getNextStartedActivity();
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.getComponent().getClassName());
		Intent chosen = account == null ? null
				: new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
		// With no account the chooser is answered with RESULT_CANCELED and null data. Otherwise it
		// returns RESULT_OK with the KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE extras.
		shadowOf(upload).receiveResult(picker, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
	}

	@Test
	public void videoOfANewReportGoesToYouTubeThenTheReportWithItsId() throws Exception {
		Activity home = AppDriver.startApp();
		Activity form = Form.newReport(home);
		Form.type(form, "Title", "Leaning signpost");
		Form.tap("Category");
		AppDriver.pick("Pothole");
		AppDriver.back();

		// The title and description typed here reappear in the saved detail value after the video
		// id.
		Activity videoScreen = Form.tap("Video");
		((EditText) videoScreen.findViewById(R.id.title)).setText("Signpost on 5th");
		((EditText) videoScreen.findViewById(R.id.description)).setText("It leans into the road.");
		// The gallery button starts a pick for a result, which the test answers with a file Uri to
		// a generated clip.
		videoScreen.findViewById(R.id.phone_gallery).performClick();
		Intent gallery = shadowOf(videoScreen).getNextStartedActivityForResult().intent;
		AppDriver.app().getNextStartedActivity();
		File clip = video(videoScreen, "clip.mp4");
		shadowOf(videoScreen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		// pressBack leaves the video screen and AppDriver.back brings the form forward again.
		AppDriver.pressBack();
		AppDriver.back();

		AppDriver.menu(R.id.submit);
		AppDriver.click(AppDriver.dialog("Attention"), "Continue"); // no reporter given: on to the review
		// next moves to the screen the Continue choice opened, whose own submit starts the upload.
		AppDriver.next();
		AppDriver.menu(R.id.submit);

		final YouTubeUpload youTube = (YouTubeUpload) AppDriver.next();
		assertEquals("YouTube Upload", youTube.getSupportActionBar().getTitle());
		pickAccount(youTube, ACCOUNT);
		// The upload runs off the main thread, so this polls until the screen finishes itself.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return youTube.isFinishing();
			}
		}));
		assertEquals(Activity.RESULT_OK, shadowOf(youTube).getResultCode());
		assertEquals("Upload Complete", ((TextView) youTube.findViewById(R.id.title)).getText().toString());
		assertEquals(1000, ((ProgressBar) youTube.findViewById(R.id.progressbar)).getProgress());
		// After success the working report's video detail holds the id the upload returned.
		YouTubeVideo video = (YouTubeVideo) Form.working(youTube, "youTubeVideo");
		String id = video.getYouTubeId();
		// The backend's stored bytes for that id must equal the clip file byte for byte, so the
		// whole file was sent unchanged.
		assertArrayEquals(Files.readAllBytes(clip.toPath()), backend.get().youTubeVideo(id));
		AppDriver.back();
		AppDriver.dialog("Upload Complete");
		// Finds the report by a word of its title, pulls its id from the first report element, and
		// expects detail 114 to hold id, title and description joined by "###".
		String found = Server.get("report/getXmlSearch?reportTypeId=1&search=Leaning&qty=1");
		assertTrue(Server.get("report/getXml?id=" + Server.find("<report id=\"(\\d+)\">", found)).contains(
				"<detail><detailType>114</detailType><value><![CDATA[" + id + "###Signpost on 5th###It leans into the road.]]></value></detail>"));
	}

	/** YouTubeUpload as the report's submit starts it, for a working report whose video detail holds this file. */
	private YouTubeUpload uploadScreen(String title, File file) {
		// Starts from a fresh new report and sets the video detail directly, skipping the video
		// screen, then launches YouTubeUpload as the submit would. Only the title and the file
		// vary between callers.
		Activity home = AppDriver.startApp();
		Activity form = Form.newReport(home);
		YouTubeVideo video = (YouTubeVideo) Form.working(form, "youTubeVideo");
		video.setUri(Uri.fromFile(file));
		video.setTitle(title);
		video.setDesc("none");
		return (YouTubeUpload) AppDriver.launch(new Intent(form, YouTubeUpload.class));
	}

	@Test
	public void inANewProcessTheUploadScreenStartsTheAppOver() {
		Activity home = AppDriver.startApp();
		// Android ended the process and brings the screen back in a new one, where nothing is loaded
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		app.setReportType(null);
		app.setStartupData(null);
		// With nothing loaded, the screen finishes as soon as it is launched and starts the
		// Startup activity instead.
		assertTrue(AppDriver.launch(new Intent(home, YouTubeUpload.class)).isFinishing());
		assertEquals(Startup.class.getName(), AppDriver.app().getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noAccountChosenAsksAgainOrGivesUp() throws Exception {
		final YouTubeUpload youTube = uploadScreen("Signpost", video(RuntimeEnvironment.getApplication(), "clip.mp4"));
		// A cancelled picker shows the "No Account Selected" dialog rather than ending the screen.
		pickAccount(youTube, null);
		AlertDialog dialog = AppDriver.dialog("No Account Selected");
		assertEquals("Account selection required to upload video to YouTube.", shadowOf(dialog).getMessage().toString());
		// Choose Account starts the picker again, and the second answer is again a cancel.
		AppDriver.click(dialog, "Choose Account");
		pickAccount(youTube, null);
		// Cancel on the second dialog gives up: the screen finishes with RESULT_CANCELED.
		AppDriver.click(AppDriver.dialog("No Account Selected"), "Cancel");
		assertTrue(youTube.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(youTube).getResultCode());
	}

	@Test
	public void titleYouTubeRefusesShowsItsMessageAndRetryChoosesAgain() throws Exception {
		StringBuilder title = new StringBuilder();
		// Appends the 9-character word until the length passes 100: 11 appends give 99, so a
		// twelfth makes 108.
		while (title.length() <= 100) {
			title.append("Signpost ");
		}
		YouTubeUpload youTube = uploadScreen(title.toString(), video(RuntimeEnvironment.getApplication(), "clip.mp4"));
		pickAccount(youTube, ACCOUNT);
		AlertDialog dialog = AppDriver.dialog("Upload Failed");
		// The message starts with the HTTP status line and ends with the service's reason after "
		// : ".
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("400 Bad Request"));
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" : The request metadata specifies an invalid or empty video title."));
		// The screen is left at its starting title with progress 0, since no upload got under way.
		assertEquals("Starting Upload", ((TextView) youTube.findViewById(R.id.title)).getText().toString());
		assertEquals(0, ((ProgressBar) youTube.findViewById(R.id.progressbar)).getProgress());
		// Retry goes back to choosing an account instead of re-sending at once.
		AppDriver.click(dialog, "Retry");
		assertEquals("android.accounts.ChooseTypeAndAccountActivity",
				shadowOf(youTube).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void videoThatCannotBeReadShowsTheErrorAndCancelGivesUp() throws Exception {
		// The file is never created, so reading it fails and the error message names it.
		File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.mp4");
		YouTubeUpload youTube = uploadScreen("Signpost", gone);
		pickAccount(youTube, ACCOUNT);
		AlertDialog dialog = AppDriver.dialog("Upload Failed");
		assertTrue(shadowOf(dialog).getMessage().toString().contains("deleted.mp4"));
		AppDriver.click(dialog, "Cancel");
		assertTrue(youTube.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(youTube).getResultCode());
	}
}
