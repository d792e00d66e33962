/*
 * Tests the voice note detail: the recorder screen counting seconds up to the detail's limit,
 * playback through Robolectric's MediaPlayer shadow, the clip sent with the report, the limit
 * ending a recording, and a new recording deleting the previous file. The last two tests cover the
 * play button for a stored clip, which downloads while a loading dialog shows. microphone()
 * supplies the recorded sound by writing bytes into the file the AudioRecorder detail names, and
 * file() resolves that name in the app's files dir.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ProgressBar;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;
import com.selriria.library.detail.AudioRecorder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DetailAudioRecorderTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;

	@Before
	public void setUp() throws Exception {
		// Each test starts from the app's home screen.
		home = AppDriver.startApp();
	}

	@Test
	public void recordedClipIsPlayedAndGoesWithTheReport() throws Exception {
		Activity form = Form.newReport(home);
		Form.fillIncident(form);
		Activity recorder = Form.tap("Voice note");
		// Before anything is recorded the count is 0 and Play is disabled.
		assertEquals("0 of 60 seconds", AppDriver.text(recorder, R.id.record_time));
		assertFalse(recorder.findViewById(R.id.audio_play).isEnabled());

		recorder.findViewById(R.id.audio_record).performClick();
		// The returned bytes are what the server's stored clip is compared with at the end.
		byte[] clip = microphone(recorder, "a voice note");
		// Idling the main looper 5 seconds advances the screen's timer, giving "5 of 60 seconds".
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals("5 of 60 seconds", AppDriver.text(recorder, R.id.record_time));
		recorder.findViewById(R.id.audio_record).performClick();
		assertEquals("Record", AppDriver.text(recorder, R.id.audio_record));

		// The MediaPlayer shadow only plays sources it has media info for: here 5000 ms long, with
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(recorder).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		recorder.findViewById(R.id.audio_play).performClick();
		MediaPlayer player = ReflectionHelpers.getField(recorder, "player");
		assertTrue(player.isPlaying());

		AppDriver.pressBack();
		AppDriver.back();
		// Back on the form, the detail's row shows the recorded length.
		assertTrue(AppDriver.texts(Form.row(form, "Voice note")).contains("5 of 60 seconds"));
		String report = Form.submit();
		// The detail's value is the seconds text, and the audioClip element carries the id the
		// clip is stored under.
		Matcher m = Pattern.compile("<detail><detailType>110</detailType><value><!\\[CDATA\\[5 of 60 seconds\\]\\]></value><audioClip>(\\d+)</audioClip>").matcher(report);
		assertTrue(report, m.find());
		assertArrayEquals(clip, Server.bytes("r/audio/" + m.group(1) + ".caf"));
	}

	@Test
	public void recordingStopsAtTheDetailsSecondsAndARecordingReplacesTheLast() throws Exception {
		Activity form = Form.newReport(home);
		Activity recorder = Form.tap("Voice note");
		// The progress bar's max of 60 matches the detail's limit in seconds.
		assertEquals(60, ((ProgressBar) recorder.findViewById(R.id.audio_record_progress)).getMax());
		recorder.findViewById(R.id.audio_record).performClick();
		microphone(recorder, "first");
		File first = file(recorder);
		MediaRecorder mr = ReflectionHelpers.getField(recorder, "recorder");
		// The recorder itself is told to stop at 60000 ms.
		assertEquals(60000, shadowOf(mr).getMaxDuration());
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
		// The test calls the recorder's info listener with MAX_DURATION_REACHED. The screen treats
		// this as a stop: the label returns to Record and the count stays at 60.
		shadowOf(mr).getInfoListener().onInfo(mr, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals("Record", AppDriver.text(recorder, R.id.audio_record));
		assertEquals("60 of 60 seconds", AppDriver.text(recorder, R.id.record_time));

		// Recording again deletes the earlier file and resets the count to 0.
		recorder.findViewById(R.id.audio_record).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.exists());
		assertEquals("0 of 60 seconds", AppDriver.text(recorder, R.id.record_time));
	}

	// the review's play button: the stored clip downloads in the background while "Loading..." shows, then plays
	@Test
	public void reviewPlaysTheStoredClipDownloadedInTheBackground() throws Exception {
		// Answers for any data source, since the path the download lands at is not known in
		// advance.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(5000, 0);
			}
		});
		final ProgressDialog dialog = play();
		assertEquals("Loading...", shadowOf(dialog).getMessage().toString());
		// The message changes from "Loading..." to "Playing" only after the background download
		// ends, hence the polling.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return "Playing".equals(shadowOf(dialog).getMessage().toString());
			}
		}));
	}

	// a clip the player cannot play: the loading dialog goes and the user is told
	@Test
	public void unplayableClipClosesTheLoadingDialogAndSaysSo() throws Exception {
		// With no media info registered the player cannot play the clip, so a toast shows and the
		// loading dialog is dismissed.
		ProgressDialog dialog = play();
		AppDriver.toast("Could not play the audio file.");
		assertFalse(dialog.isShowing());
	}

	// a stored report with a voice note, opened from the list, and its review's play button tapped
	private ProgressDialog play() throws Exception {
		// The startup data's user id is used both to store the report and to post its audio.
		String user = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
		String id = Server.upload(user, "<Report reportType=\"1\"><Detail detailType=\"101\"><![CDATA[Humming pump]]></Detail></Report>");
		// Posts the clip bytes for that report with a 5-second length, as the phone would after
		// recording.
		Server.post("phone/audio?reportId=" + id + "&detailId=110&seconds=5&userid=" + user, "a hum".getBytes("UTF-8"));
		Activity view = Form.openReport(home, "Humming pump");
		Form.row(view, "Voice note").findViewById(R.id.button).performClick();
		// The newest dialog is the loading dialog the play button opened.
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	// The microphone: what it heard is in the recorder's output file
	private static byte[] microphone(Activity recorder, String sound) throws IOException {
		byte[] bytes = sound.getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(file(recorder));
		out.write(bytes);
		out.close();
		return bytes;
	}

	private static File file(Activity recorder) {
		// The detail keeps only a file name; getFileStreamPath resolves it in the app's files dir.
		return recorder.getFileStreamPath(((AudioRecorder) Form.working(recorder, "audio")).getAudioFile());
	}
}
