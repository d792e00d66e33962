/*
 * Drives a new report into the Video detail screen and leaves it without typing. It then checks
 * what the working detail stores and what the screen shows when opened again.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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

// the video chosen with its title and description, then sent to YouTube with the report: YouTubeUploadTest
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
	public void blankTitleAndDescriptionAreStoredAsNoneAndShownBlank() throws Exception {
		Activity form = Form.newReport(home);
		Activity video = Form.tap("Video");
		AppDriver.pressBack();
		AppDriver.back();
		// Two blank fields are kept as the literal "###none###none", not as an empty or null
		// value.
		assertEquals("###none###none", video().getValue());

		video = Form.tap("Video");
		// Reopening the screen turns that stored marker back into empty title and description
		// fields.
		assertEquals("", ((EditText) video.findViewById(R.id.title)).getText().toString());
		assertEquals("", ((EditText) video.findViewById(R.id.description)).getText().toString());
	}

	private YouTubeVideo video() {
		return (YouTubeVideo) Form.working(home, "youTubeVideo");
	}
}
