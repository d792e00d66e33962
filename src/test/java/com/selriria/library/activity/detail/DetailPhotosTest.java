/*
 * Tests the photos detail screen with the DeviceCamera shadow: the in-app CameraPreview camera,
 * the device camera app via ACTION_IMAGE_CAPTURE including a screen recreated meanwhile, gallery
 * picks scaled down, rotation, retake, deletion, captions capped at 255 characters, and the photo
 * list reached from the Review screen. DeviceCamera.install returns the picture bytes and, as the
 * size checks show, sets the size of photos taken after it. take() drives the in-app camera, and
 * cameraApp() writes a JPEG where the media store entry for the capture points. photos() reads the
 * working Photos detail so asserts can inspect its images, notes and orientations directly.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;
import com.selriria.library.activity.AddNote;
import com.selriria.library.activity.ViewPhotos;
import com.selriria.library.detail.Photos;
import com.selriria.library.domain.Constraint;
import com.selriria.library.utility.Gallery;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class DetailPhotosTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;
	private AppOrderApplication app;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
		// The application gives the tests the report type, the settings and the working Photos
		// detail.
		app = (AppOrderApplication) home.getApplication();
	}

	@Test
	public void takenPhotoWithCaptionGoesWithTheReport() throws Exception {
		// The returned bytes are compared with the file the server stores for the photo.
		byte[] picture = DeviceCamera.install(64, 48);
		Activity form = Form.newReport(home);
		Form.fillIncident(form);
		Activity photos = Form.tap("Photos");
		take(photos);
		// The caption button shows once a photo is in the gallery.
		assertEquals(View.VISIBLE, photos.findViewById(R.id.annotate).getVisibility());

		photos.findViewById(R.id.annotate).performClick();
		Activity note = AppDriver.next();
		assertEquals(AddNote.class, note.getClass());
		// The caption editor starts with all 255 characters free.
		assertEquals("255 characters remaining", AppDriver.text(note, R.id.editedTextCount));
		Form.edit(note.findViewById(R.id.editedText), 0).setText("Bench slats broken");
		AppDriver.pressBack();
		AppDriver.back();
		// Back on the photos screen, the caption shows under the photo.
		assertEquals("Bench slats broken", AppDriver.text(photos, R.id.note));

		AppDriver.pressBack();
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(form, "Photos")).contains("1 photo"));
		assertNotNull(((ImageView) Form.row(form, "Photos").findViewById(R.id.icon)).getDrawable());

		String report = Form.submit();
		// Captures the stored photo's id; the caption follows in the note element.
		Matcher m = Pattern.compile("<photo><id>(\\d+)</id><detailTypeId>109</detailTypeId><note>Bench slats broken</note>").matcher(report);
		assertTrue(report, m.find());
		assertArrayEquals(picture, Server.bytes("r/documents/" + m.group(1) + ".jpg"));
	}

	@Test
	public void nativeCameraPhotoCanBeRotated() throws Exception {
		// With the native camera on, Take starts the system capture intent instead of
		// CameraPreview.
		app.getReportType().setUseNativeCamera(true);
		Activity form = Form.newReport(home);
		Activity photos = Form.tap("Photos");
		photos.findViewById(R.id.take).performClick();
		Intent capture = AppDriver.app().getNextStartedActivity();
		// Pausing before the result and resuming after it follows what Android does while another
		// app covers the screen.
		AppDriver.controller(photos).pause();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera app writes its JPEG to the location the EXTRA_OUTPUT Uri names.
		cameraApp(photos, (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), DeviceCamera.jpeg(64, 48));
		// The result carries no data, so the screen must find the photo through the output Uri it
		// handed out.
		shadowOf(photos).receiveResult(capture, Activity.RESULT_OK, null);
		AppDriver.controller(photos).resume();

		// Turning the 64 by 48 photo right gives 48 by 64.
		photos.findViewById(R.id.rotate_right).performClick();
		Bitmap bm = BitmapFactory.decodeFile(photos.getFileStreamPath(photos().getImages().get(0)).getPath());
		assertEquals(48, bm.getWidth());
		assertEquals(64, bm.getHeight());
		AppDriver.pressBack();
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(form, "Photos")).contains("1 photo"));
	}

	@Test
	public void aNativeCameraPhotoArrivesAfterAndroidMadeTheScreenAnew() throws Exception {
		app.getReportType().setUseNativeCamera(true);
		Form.newReport(home);
		Activity photos = Form.tap("Photos");
		photos.findViewById(R.id.take).performClick();
		Intent capture = AppDriver.app().getNextStartedActivity();
		// the screen is ended while the camera app runs, and made anew for its result
		photos = AppDriver.controller(photos).recreate().pause().get();
		cameraApp(photos, (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), DeviceCamera.jpeg(64, 48));
		// The result goes by request code straight to the new instance, which must still know the
		// output Uri it handed out before being recreated.
		shadowOf(photos).callOnActivityResult(DetailPhotos.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, null);
		AppDriver.controller(photos).resume();
		assertEquals(1, photos().getImages().size());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.annotate).getVisibility());
	}

	@Test
	public void galleryPhotoIsAddedAt640() throws Exception {
		Activity form = Form.newReport(home);
		// source 2: the detail takes its photos from the gallery only
		ReflectionHelpers.setField(constraint(photos(), "source"), "value", "2");
		Activity photos = Form.tap("Photos");
		photos.findViewById(R.id.take).performClick();
		Intent pick = AppDriver.app().getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		AppDriver.controller(photos).pause();
		final byte[] picked = DeviceCamera.jpeg(1280, 960);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The supplier makes a fresh stream on each call, so the screen can open the Uri more than
		// once.
		shadowOf(photos.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
			public InputStream get() {
				return new ByteArrayInputStream(picked);
			}
		});
		// The pick's result names only the content Uri; the screen reads the picture through the
		// content resolver.
		shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		AppDriver.controller(photos).resume();

		Bitmap bm = BitmapFactory.decodeFile(photos.getFileStreamPath(photos().getImages().get(0)).getPath());
		// A 1280 by 960 pick is scaled to width 640, keeping 4:3, so 480 high.
		assertEquals(640, bm.getWidth());
		assertEquals(480, bm.getHeight());
		AppDriver.pressBack();
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(form, "Photos")).contains("1 photo"));
	}

	@Test
	public void retakeReplacesThePhotoInItsPlace() throws Exception {
		DeviceCamera.install(64, 48);
		Activity form = Form.newReport(home);
		Activity photos = Form.tap("Photos");
		// The gallery button is hidden with the detail's default photo source.
		assertEquals(View.GONE, photos.findViewById(R.id.phone_gallery).getVisibility());
		take(photos);
		// The caption is set directly on the detail to check that retake keeps it.
		photos().getImageNotes().set(0, "Before");
		String first = photos().getImages().get(0);

		// The retaken photo is 32 by 24, so its width tells it apart from the first.
		DeviceCamera.install(32, 24);
		photos.findViewById(R.id.retake).performClick();
		Activity camera = AppDriver.next();
		camera.findViewById(R.id.camera_button).performClick();
		AppDriver.back();

		// Retake keeps one photo in the same slot, deletes the old file and keeps the caption.
		assertEquals(1, photos().getImages().size());
		assertFalse(photos.getFileStreamPath(first).exists());
		assertEquals(32, BitmapFactory.decodeFile(photos.getFileStreamPath(photos().getImages().get(0)).getPath()).getWidth());
		assertEquals("Before", photos().getImageNotes().get(0));
	}

	@Test
	public void rotatingTeachesTheCameraTheTurnForThatScreenRotation() throws Exception {
		DeviceCamera.install(64, 48);
		Activity form = Form.newReport(home);
		Activity photos = Form.tap("Photos");
		take(photos);
		// The second photo is taken with the display at ROTATION_90.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		take(photos);

		// delete the first photo, then turn the one taken with the screen at 90 degrees
		((Gallery) photos.findViewById(R.id.gallery)).setSelection(0);
		// Idling lets the selection take effect before Delete acts on the selected photo.
		shadowOf(Looper.getMainLooper()).idle();
		photos.findViewById(R.id.delete_take).performClick();
		assertEquals(1, photos().getImages().size());
		// The orientations list shrinks with the images, staying one per photo.
		assertEquals(photos().getImages().size(), photos().getPhotoOrientations().size());
		photos.findViewById(R.id.rotate_right).performClick();
		// Turning the photo taken at 90 records a turn of 90 for that screen rotation, while
		// rotation 0 keeps 0.
		assertEquals(Integer.valueOf(90), app.getSettings().getRotate(90));
		assertEquals(Integer.valueOf(0), app.getSettings().getRotate(0));

		// the next photo taken that way comes out turned
		take(photos);
		// Index 1 because the deletion left one photo before this take; 64 by 48 comes out as 48
		// by 64.
		Bitmap bm = BitmapFactory.decodeFile(photos.getFileStreamPath(photos().getImages().get(1)).getPath());
		assertEquals(48, bm.getWidth());
		assertEquals(64, bm.getHeight());
	}

	@Test
	public void captionStopsAt255CharactersWithAnAlert() throws Exception {
		DeviceCamera.install(64, 48);
		Activity form = Form.newReport(home);
		Activity photos = Form.tap("Photos");
		take(photos);
		photos.findViewById(R.id.annotate).performClick();
		Activity note = AppDriver.next();
		StringBuilder sb = new StringBuilder();
		// Thirty 10-character blocks make 300 characters, 45 over the limit.
		for (int i = 0; i < 30; i++) {
			sb.append("0123456789");
		}
		Form.edit(note.findViewById(R.id.editedText), 0).setText(sb);
		AppDriver.dialog("Maximum Length");
		assertEquals("0 characters remaining", AppDriver.text(note, R.id.editedTextCount));
		AppDriver.pressBack();
		AppDriver.back();
		// The stored caption is cut to its first 255 characters.
		assertEquals(sb.substring(0, 255), photos().getImageNotes().get(0));
	}

	@Test
	public void reviewShowsTwoPhotosAndViewPhotosListsThemAll() throws Exception {
		DeviceCamera.install(64, 48);
		Activity form = Form.newReport(home);
		// Only the required fields are filled, leaving the reporter empty.
		Form.fillRequired(form);
		Activity photos = Form.tap("Photos");
		take(photos);
		take(photos);
		take(photos);
		AppDriver.pressBack();
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(form, "Photos")).contains("3 photos"));

		// the reporter is only suggested: Continue goes to the review
		AppDriver.menu(R.id.submit);
		AppDriver.click(AppDriver.dialog("Attention"), "Continue");
		Activity review = AppDriver.next();
		assertEquals(Review.class, review.getClass());
		View more = review.findViewById(R.id.more_text);
		assertEquals("3 photos", ((TextView) more).getText().toString());
		((View) more.getParent()).performClick();
		Activity list = AppDriver.next();
		assertEquals(ViewPhotos.class, list.getClass());
		assertEquals(3, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	// The in-app camera: Take Photo, then its shutter button
	private void take(Activity photos) {
		// Take opens CameraPreview, whose shutter saves the photo and finishes it, and back
		// returns to the photos screen.
		photos.findViewById(R.id.take).performClick();
		Activity camera = AppDriver.next();
		assertEquals(CameraPreview.class, camera.getClass());
		camera.findViewById(R.id.camera_button).performClick();
		assertTrue(camera.isFinishing());
		AppDriver.back();
	}

	// The device's camera app: writes the photo where the media store keeps the item it was handed
	private void cameraApp(Activity photos, Uri output, byte[] jpeg) throws IOException {
		// The DATA column of the media store entry gives the file path behind the output Uri.
		Cursor c = photos.getContentResolver().query(output, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File f = new File(c.getString(0));
		c.close();
		// The parent directories may not exist yet, so they are made before writing.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpeg);
		out.close();
	}

	private static Constraint constraint(Photos photos, String type) {
		// Scans the detail type's constraints in order and returns the first whose type matches,
		// or null when none does.
		for (Constraint c : photos.getDetailType().getConstraints_()) {
			if (c.getType().equals(type)) {
				return c;
			}
		}
		return null;
	}

	private Photos photos() {
		// Reads the report's working Photos detail through the application under the key "photo".
		return (Photos) Form.working(app, "photo");
	}
}
