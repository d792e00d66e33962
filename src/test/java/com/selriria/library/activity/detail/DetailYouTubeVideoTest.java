package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.YouTubeVideo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailYouTubeVideoTest {
	private Backend backend;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
		home = AppDriver.startApp();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void chosenVideoWithTitleAndDescriptionGoesIntoTheDetail() throws Exception {
		Activity form = MediaDriver.newReport(home);
		MediaDriver.fillIncident(form);
		Activity video = MediaDriver.open(form, "Video");
		video.findViewById(R.id.phone_gallery).performClick();
		Intent pick = AppDriver.app().getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
		MediaDriver.controller(video).pause();
		Uri uri = Uri.parse("content://media/external/video/media/3");
		shadowOf(video).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		MediaDriver.controller(video).resume();
		assertEquals(View.VISIBLE, video.findViewById(R.id.VideoView).getVisibility());
		((EditText) video.findViewById(R.id.title)).setText("Hydrant leak");
		((EditText) video.findViewById(R.id.description)).setText("Water pooling at the curb");

		MediaDriver.back(video, form);
		assertTrue(AppDriver.texts(MediaDriver.row(form, "Video")).contains("Hydrant leak\nWater pooling at the curb"));
		assertEquals(uri, video().getUri());
		// the video itself goes to YouTube when the report is submitted (YouTubeUploadTest)
		assertEquals("###Hydrant leak###Water pooling at the curb", video().getValue());
	}

	@Test
	public void blankTitleAndDescriptionAreStoredAsNoneAndShownBlank() throws Exception {
		Activity form = MediaDriver.newReport(home);
		Activity video = MediaDriver.open(form, "Video");
		MediaDriver.back(video, form);
		assertEquals("###none###none", video().getValue());

		video = MediaDriver.open(form, "Video");
		assertEquals("", ((EditText) video.findViewById(R.id.title)).getText().toString());
		assertEquals("", ((EditText) video.findViewById(R.id.description)).getText().toString());
	}

	private YouTubeVideo video() {
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		return (YouTubeVideo) app.getWorkingReportType().getDetails().findDetailTypeByType("youTubeVideo");
	}
}
