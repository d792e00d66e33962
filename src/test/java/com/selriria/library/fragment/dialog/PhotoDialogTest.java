/*
 * Exercises the Save/Share dialog of the Web screen showing a report photo. setUp uploads a JPEG
 * to report 522 and keeps the path of its 640 version. photoDialog opens Web on that path and taps
 * Save/Share, and each test then picks item 0 (Save) or item 1 (Share) in the 'Photo' dialog. A
 * success is checked through the file written under the external Pictures/Selriria folder or the
 * chooser intent; with the backend stopped after the dialog opens, the failure toast must appear.
 */
package com.selriria.library.fragment.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Server;
import com.selriria.library.activity.Web;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoDialogTest {
	/**
	 * The failure tests stop this backend after the dialog is open, so that fetching the photo
	 * fails.
	 */
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private String photo;

	@Before
	public void setUp() throws Exception {
		// a photo of the seed report 522 as the app uploads it
		String answer = Server.post("phone/photo?reportId=522&detailId=109", Server.jpeg(800, 600));
		// The server's reply carries photoId="N", and Server.find returns the captured digits. A
		// reply with id 42, for example, gives r/documents/42.640.jpg.
		photo = "r/documents/" + Server.find("photoId=\"(\\d+)\"", answer) + ".640.jpg";
	}

	/**
	 * The photo shown by Web as a tap on a report's photo row starts it (Photos.ImageAdapter), Save/Share tapped
	 * (after Android recreated the screen from its saved state, as on a rotation, if asked).
	 */
	private AlertDialog photoDialog(boolean recreated) {
		AppDriver.startApp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Web.class);
		// The URL points at the local backend port, so the photo is fetched from the same server
		// that stored it.
		intent.putExtra("url", "http://127.0.0.1:" + AppDriver.PORT + "/" + photo);
		intent.putExtra("noTitleBar", "true");
		intent.putExtra("zoom", true);
		intent.putExtra("photo", true);
		intent.putExtra("subject", "Streetlight out on Oak Ave");
		Web web = (Web) AppDriver.launch(intent);
		// recreate() builds a new Web instance from the saved state, and the Save/Share button is
		// then looked up on that new instance.
		if (recreated) {
			web = (Web) AppDriver.controller(web).recreate().get();
		}
		Button saveShare = (Button) web.findViewById(R.id.back);
		assertEquals(View.VISIBLE, saveShare.getVisibility());
		assertEquals("Save/Share", saveShare.getText().toString());
		saveShare.performClick();
		return AppDriver.dialog("Photo");
	}

	@Test
	public void saveDownloadsThePhotoIntoTheAppsGalleryAlbum() throws Exception {
		save(photoDialog(false));
	}

	@Test
	public void saveOnARecreatedScreenDownloadsThePhoto() throws Exception {
		save(photoDialog(true));
	}

	private void save(AlertDialog photoDialog) throws Exception {
		// Item 0 is Save. The toast is polled because saving does not finish within the click.
		shadowOf(photoDialog).clickOnItem(0);
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return "Saved to gallery album Selriria".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		// Exactly one file must be in the album, and its bytes must equal what the server returns
		// for the same path.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Selriria").listFiles();
		assertEquals(1, saved.length);
		assertArrayEquals(Server.bytes(photo), Files.readAllBytes(saved[0].toPath()));
	}

	@Test
	public void shareSavesThePhotoAndOffersItWithTheAppsStoreLink() throws Exception {
		// Item 1 is Share, which saves the photo and then starts a chooser that wraps an
		// ACTION_SEND intent.
		shadowOf(photoDialog(false)).clickOnItem(1);
		final Intent[] started = new Intent[1];
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				// getNextStartedActivity removes the intent it returns, so the intent is kept in
				// the array for the checks below.
				started[0] = AppDriver.app().getNextStartedActivity();
				return started[0] != null;
			}
		}));
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		assertEquals("How do you want to share?", started[0].getStringExtra(Intent.EXTRA_TITLE));
		Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The subject is built from the app name, the subject extra given to Web, and the word
		// 'Photo'.
		assertEquals("Selriria Streetlight out on Oak Ave Photo", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Selriria is available for Android:\r\n\r\nhttps://play.google.com/store/apps/details?id=com.selriria\r\n\r\n",
				send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream Uri is a file path, and its bytes must equal the server's photo, so the
		// shared file is the saved copy.
		assertArrayEquals(Server.bytes(photo), Files.readAllBytes(new File(stream.getPath()).toPath()));
	}

	@Test
	public void saveAfterARotationSavesThePhoto() {
		photoDialog(false);
		// Recreates the top screen while the dialog is open. The dialog is then looked up again by
		// its title before it is clicked.
		AppDriver.controller(AppDriver.top()).recreate();
		shadowOf(AppDriver.dialog("Photo")).clickOnItem(0);
		AppDriver.toast("Saved to gallery album Selriria");
	}

	@Test
	public void aSaveWithoutTheServerSaysItFailed() {
		AlertDialog dialog = photoDialog(false);
		backend.stop();
		shadowOf(dialog).clickOnItem(0);
		AppDriver.toast("Could not save the photo.");
	}

	@Test
	public void aShareWithoutTheServerOffersNothing() {
		AlertDialog dialog = photoDialog(false);
		backend.stop();
		shadowOf(dialog).clickOnItem(1);
		AppDriver.toast("Could not save the photo.");
		// No chooser is started when saving failed.
		assertNull(AppDriver.app().getNextStartedActivity());
	}
}
