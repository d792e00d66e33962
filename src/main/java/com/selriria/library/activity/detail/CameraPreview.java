/*
 * Full-screen camera preview with a shutter button, used to add or replace one photo of the
 * current Photos detail. The camera opens in onResume and is released in onPause, and the preview
 * starts once both the camera and the surface exist, whichever arrives second. The shot is saved
 * to private storage and the detail's lists are updated before the screen closes.
 */
package com.selriria.library.activity.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.Photos;
import com.selriria.library.utility.Utilities;

import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPreview extends SherlockFragmentActivity implements SurfaceHolder.Callback, Camera.PictureCallback {
	private static final String TAG = CameraPreview.class.toString();

	private Camera camera = null;
	private SurfaceHolder holder = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			SurfaceView preview = new SurfaceView(this);
			preview.getHolder().addCallback(this);
			setContentView(preview);
			addContentView(View.inflate(this, R.layout.camera_button, null), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is disabled so a second tap cannot call takePicture while a shot
					// is in progress; the screen finishes after the shot, so the button is never
					// enabled again.
					v.setEnabled(false);
					camera.takePicture(null, null, CameraPreview.this);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		if (camera == null) {
			Log.e(TAG, "no camera");
			finish();
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		// The preview turn is the camera's mount angle minus the screen rotation, kept within 0 to
		// 359. With a mount of 90 and the screen at 90 degrees this gives (90 - 90 + 360) % 360 =
		// 0, and with the screen upright it gives 90.
		camera.setDisplayOrientation((info.orientation - orientation() + 360) % 360);
		// If the surface does not exist yet, surfaceCreated starts the preview instead.
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		// The camera is null when the surface arrives before onResume.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "preview: " + e);
		}
	}

	// the screen's rotation in degrees
	private int orientation() {
		// getRotation returns 0 to 3, so the result is 0, 90, 180 or 270.
		return getWindowManager().getDefaultDisplay().getRotation() * 90;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera c) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		Photos photos = (Photos) app.getWorkingReportType().getCurrent();
		int orientation = orientation();
		// the turn the user taught for this orientation with the rotate buttons
		int rotate = app.getSettings().getRotate(orientation);
		String fname = System.currentTimeMillis() + ".jpg";
		FileOutputStream out = null;
		try {
			out = openFileOutput(fname, Context.MODE_PRIVATE);
			// With no rotation the camera's bytes are written as they are; otherwise the image is
			// decoded, rotated and compressed again as JPEG at quality 100.
			if (rotate == 0) {
				out.write(data);
			} else {
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				Matrix mat = new Matrix();
				mat.postRotate(rotate);
				Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true).compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
		} catch (IOException e) {
			Log.e(TAG, "could not write " + fname + ": " + e);
			finish();
			return;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
		int position = getIntent().getIntExtra("position", -1);
		Log.d(TAG, "took " + fname + " " + data.length + " bytes, position " + position + ", orientation " + orientation);
		// A position of -1 (no extra given) appends a new photo; any other value replaces the
		// image at the adjusted position and deletes the old file.
		if (position == -1) {
			photos.addPhoto(fname, orientation);
		} else {
			int pos = photos.adjustedPosition(position);
			deleteFile(photos.getImages().get(pos));
			photos.getImages().set(pos, fname);
			// The orientation and thumbnail lists can be shorter than the image list, so each is
			// set only when it reaches that index.
			if (pos < photos.getPhotoOrientations().size()) {
				photos.getPhotoOrientations().set(pos, orientation);
			}
			if (pos < photos.getThumbNails().size()) {
				photos.getThumbNails().set(pos, Utilities.decodeFile(getFileStreamPath(fname), 96));
			}
		}
		finish();
	}
}
