/*
 * Detail screen that records and plays back one audio clip for the current AudioRecorder detail.
 * The record button either starts a MediaRecorder into a new private 3GP file or stops the one
 * that is running. While recording, a handler tick stores the elapsed seconds in the detail each
 * second and redraws the time. Stopping by hand, reaching the maximum duration and leaving the
 * screen all end in stop. Playback uses a single MediaPlayer.
 */
package com.selriria.library.activity.detail;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.AudioRecorder;

import java.io.IOException;

public class DetailAudioRecorder extends DetailActivity {
	private static final String TAG = DetailAudioRecorder.class.toString();

	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	private long started;
	private Handler handler = new Handler();

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Whole seconds come from integer division: starting at 10000 ms, a time of 12700 ms
			// gives 2.
			audio().setSeconds((int) ((SystemClock.elapsedRealtime() - started) / 1000));
			showTime();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.record_audio);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// The base onCreate has already called wasKilled. A second call finds the activity
		// finishing, so it does not restart the app again.
		if (!app.wasKilled(this)) {
			((ProgressBar) findViewById(R.id.audio_record_progress)).setMax(audio().getMaxTime());
			findViewById(R.id.audio_record).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (recorder == null) {
						record();
					} else {
						stop();
					}
				}
			});
			findViewById(R.id.audio_play).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showTime();
	}

	@Override
	protected void onPause() {
		// The recording is stopped rather than dropped, so the clip made so far is kept with its
		// length.
		if (recorder != null) {
			stop();
		}
		if (player != null) {
			player.release();
			player = null;
		}
		super.onPause();
	}

	private AudioRecorder audio() {
		return (AudioRecorder) core.getDetail();
	}

	private void record() {
		String fileName = System.currentTimeMillis() + ".3gp";
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(getFileStreamPath(fileName).getAbsolutePath());
		if (audio().getMaxTime() > 0) {
			// The maximum time is in seconds and setMaxDuration takes milliseconds, so 60 becomes
			// 60000. Zero or less leaves the length unlimited.
			recorder.setMaxDuration(audio().getMaxTime() * 1000);
		}
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					stop();
				}
			}
		});
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e(TAG, "could not record: " + e);
			recorder.release();
			recorder = null;
			return;
		}
		Log.d(TAG, "recording " + fileName);
		// The previous clip is deleted only after the new recording has started, so a failed start
		// keeps it.
		if (audio().getAudioFile() != null) {
			deleteFile(audio().getAudioFile());
		}
		audio().setAudioFile(fileName);
		started = SystemClock.elapsedRealtime();
		handler.post(tick);
		((Button) findViewById(R.id.audio_record)).setText("Stop");
	}

	private void stop() {
		handler.removeCallbacks(tick);
		audio().setSeconds((int) ((SystemClock.elapsedRealtime() - started) / 1000));
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stopped before any audio came in: there is no clip
			Log.e(TAG, "no audio: " + e);
			deleteFile(audio().getAudioFile());
			audio().setAudioFile(null);
		}
		recorder.release();
		recorder = null;
		Log.d(TAG, "stopped " + audio().getAudioFile() + " " + audio().getSeconds());
		((Button) findViewById(R.id.audio_record)).setText("Record");
		showTime();
	}

	private void play() {
		// Taps during playback are ignored. The completion listener clears player, so the next tap
		// plays again.
		if (player != null) {
			return;
		}
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				player = null;
			}
		});
		try {
			player.setDataSource(getFileStreamPath(audio().getAudioFile()).getAbsolutePath());
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e(TAG, "could not play: " + e);
			player.release();
			player = null;
		}
	}

	private void showTime() {
		// setValue rebuilds the detail's display text from the stored seconds before getValue
		// reads it.
		audio().setValue(this);
		((TextView) findViewById(R.id.record_time)).setText(audio().getValue());
		((ProgressBar) findViewById(R.id.audio_record_progress)).setProgress(audio().getSeconds());
		findViewById(R.id.audio_play).setEnabled(recorder == null && audio().getAudioFile() != null);
	}
}
