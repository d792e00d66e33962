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
import com.selriria.library.AppDriver;
import com.selriria.library.Form;
import com.selriria.library.detail.YouTubeVideo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailYouTubeVideoTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
	}

	@Test
	public void chosenVideoWithTitleAndDescriptionGoesIntoTheDetail() throws Exception {
		Activity form = Form.newReport(home);
		Form.fillIncident(form);
		Activity video = Form.tap("Video");
		video.findViewById(R.id.phone_gallery).performClick();
		Intent pick = AppDriver.app().getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
		AppDriver.controller(video).pause();
		Uri uri = Uri.parse("content://media/external/video/media/3");
		shadowOf(video).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		AppDriver.controller(video).resume();
		assertEquals(View.VISIBLE, video.findViewById(R.id.VideoView).getVisibility());
		((EditText) video.findViewById(R.id.title)).setText("Hydrant leak");
		((EditText) video.findViewById(R.id.description)).setText("Water pooling at the curb");

		AppDriver.pressBack();
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(form, "Video")).contains("Hydrant leak\nWater pooling at the curb"));
		assertEquals(uri, video().getUri());
		// the video itself goes to YouTube when the report is submitted (YouTubeUploadTest)
		assertEquals("###Hydrant leak###Water pooling at the curb", video().getValue());
	}

	@Test
	public void blankTitleAndDescriptionAreStoredAsNoneAndShownBlank() throws Exception {
		Activity form = Form.newReport(home);
		Activity video = Form.tap("Video");
		AppDriver.pressBack();
		AppDriver.back();
		assertEquals("###none###none", video().getValue());

		video = Form.tap("Video");
		assertEquals("", ((EditText) video.findViewById(R.id.title)).getText().toString());
		assertEquals("", ((EditText) video.findViewById(R.id.description)).getText().toString());
	}

	private YouTubeVideo video() {
		return (YouTubeVideo) Form.working(home, "youTubeVideo");
	}
}
