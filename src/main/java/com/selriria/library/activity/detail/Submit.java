/*
 * Shows a video with playback controls under a "Submit" action bar. On every resume it clears the
 * working report type's close flag, starts an upload and gives the upload's return value to the
 * core. Activity results go to the core, and cancelling the progress dialog closes the activity.
 */
package com.selriria.library.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.fragment.dialog.Progress;

public class Submit extends SherlockFragmentActivity implements
		DetailActivityCoreHolder, Progress.ProgressDialogListener {
	private static final String TAG = Submit.class.toString();
	/**
	 * Exposed through getCore so collaborators holding a DetailActivityCoreHolder can reach it.
	 */
	private DetailActivityCore core = new DetailActivityCore(this);
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) this.getApplication();
		// Layout and playback are set up only when wasKilled returns false.
		if (!app.wasKilled(this)) {
			setContentView(R.layout.video_view);
			fieldOfficerCore.styleActionBar("Submit");
			playVideo();
		}
	}
	
	@Override
	protected void onResume() {
	super.onResume();
	AppOrderApplication app = (AppOrderApplication) getApplication();
	app.getWorkingReportType().setClose(false);
	// Runs on each resume, so coming back to this activity starts another upload.
	core.setWaitingOnUpload(app.upload(this, new UploadReport(this, app)));
	}

	private void playVideo() {
		VideoView videoView = (VideoView) findViewById(R.id.VideoView);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		// The video is streamed from a fixed remote path, and playback starts as soon as setup
		// ends.
		String path = "http://commonsware.com/misc/test2.3gp";

		videoView.setMediaController(mediaController);
		videoView.setVideoPath(path);

		videoView.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		core.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public DetailActivityCore getCore() {
		return core;
	}

	@Override
	public void onCancelProgressDialog(int id) {
		// Cancelling the progress dialog closes the activity.
		finish();
	}
}
