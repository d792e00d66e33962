/*
 * Lets the user attach a video to the current YouTubeVideo detail and shows the detail's title and
 * description in two text fields. Both buttons launch another app with the same request code.
 * onActivityResult stores the returned content Uri on the detail. onResume then points the
 * VideoView at that Uri. Android delivers onActivityResult before onResume, so a video that was
 * just picked appears as soon as the screen returns.
 */
package com.selriria.library.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.YouTubeVideo;

public class DetailYouTubeVideo extends DetailActivity {
	private static final String TAG = DetailYouTubeVideo.class.toString();

	/**
	 * This one request code serves both the camera capture and the gallery pick, so
	 * onActivityResult treats their results the same way.
	 */
	final static int GET_VIDEO = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.detail_youtube_video);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			YouTubeVideo video = (YouTubeVideo) core.getDetail();
			// This runs before the title and description are read, and its return value is
			// ignored.
			video.getValue(this);
			setText(R.id.title, video.getTitle());
			setText(R.id.description, video.getDesc());
			findViewById(R.id.take).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), GET_VIDEO);
				}
			});
			findViewById(R.id.phone_gallery).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), GET_VIDEO);
				}
			});
			((VideoView) findViewById(R.id.VideoView)).setMediaController(new MediaController(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		YouTubeVideo video = (YouTubeVideo) core.getDetail();
		// The Uri stays null until a video has been chosen, so the VideoView keeps the visibility
		// the layout gives it.
		if (video.getUri() != null) {
			VideoView vv = (VideoView) findViewById(R.id.VideoView);
			vv.setVideoURI(video.getUri());
			vv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or any other request code, leaves the stored Uri unchanged.
		if (requestCode == GET_VIDEO && resultCode == RESULT_OK) {
			Log.d(TAG, "video " + data.getData());
			((YouTubeVideo) core.getDetail()).setUri(data.getData());
		}
	}

	// the wrapper stores a blank field as "none"
	private void setText(int id, String text) {
		((EditText) findViewById(id)).setText("none".equals(text) ? "" : text);
	}
}
