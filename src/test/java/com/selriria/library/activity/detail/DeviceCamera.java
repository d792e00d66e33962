package com.selriria.library.activity.detail;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Shadow of android.hardware.Camera for the tests: the device's back camera, whose shutter gives the JPEG of
 * what it sees (Robolectric's own camera gives an empty picture).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	/**
	 * Shared by every camera this shadow serves. install must run before takePicture, which copies
	 * it.
	 */
	private static byte[] picture;

	@RealObject
	private Camera camera;

	/** The device has one back camera that sees a w x h scene. */
	public static byte[] install(int w, int h) {
		// Cleared first so camera info left by an earlier test does not add a second camera.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		picture = jpeg(w, h);
		return picture;
	}

	public static byte[] jpeg(int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			// Each callback gets its own copy, so a receiver that alters the bytes leaves the next
			// shot unchanged.
			jpeg.onPictureTaken(picture.clone(), camera);
		}
	}
}
