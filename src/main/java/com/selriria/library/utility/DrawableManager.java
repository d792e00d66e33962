/*
 * Puts an image fetched from a URL into an ImageView or ImageSwitcher and caches the decoded
 * bitmaps by URL string. A cache hit is applied at once. A miss may first show the loading
 * drawable, then downloads and decodes on a new thread, caches the result and posts it to the main
 * thread to be set on the view.
 */
package com.selriria.library.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.selriria.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads remote images off the main thread and keeps them in memory by URL.
 */
public class DrawableManager {
	private static final String TAG = DrawableManager.class.toString();
	/**
	 * Synchronized because worker threads write it while callers read it; nothing in this class
	 * removes entries.
	 */
	private final Map<String, Bitmap> bitmapMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Bound to the main looper so that downloaded bitmaps are set on views from the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void fetchDrawableOnThread(String urlString, ImageView imageView) {
		fetchDrawableOnThread(urlString, imageView, true);
	}

	public void fetchDrawableOnThread(String urlString, ImageSwitcher imageSwitcher) {
		fetch(urlString, imageSwitcher, true);
	}

	/**
	 * @param showLoading - show the loading image until the image arrives; false where the view has its own spinner
	 */
	public void fetchDrawableOnThread(String urlString, ImageView imageView, boolean showLoading) {
		fetch(urlString, imageView, showLoading);
	}

	private void fetch(final String urlString, final View view, boolean showLoading) {
		// Hits and the loading image are applied on the calling thread, so callers are expected to
		// be on the main thread.
		Bitmap cached = bitmapMap.get(urlString);
		if (cached != null) {
			setBitmap(view, cached);
			return;
		}
		if (showLoading) {
			setDrawable(view, view.getResources().getDrawable(R.drawable.loading));
		}
		// Each miss starts its own thread, so two requests for the same uncached URL both
		// download, and the later put replaces the earlier bitmap.
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = fetchBitmap(urlString);
				if (bitmap != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							setBitmap(view, bitmap);
						}
					});
				}
			}
		}.start();
	}

	private Bitmap fetchBitmap(String urlString) {
		Bitmap bitmap = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
			InputStream is = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			connection.disconnect();
			// A failed decode is not cached, so a URL that is not an image is downloaded again on
			// every request and the view keeps its current drawable.
			if (bitmap != null) {
				bitmapMap.put(urlString, bitmap);
			} else {
				Log.e(TAG, "not an image: " + urlString);
			}
		} catch (Exception e) {
			Log.e(TAG, "fetchBitmap failed: " + urlString + " " + e);
		}
		return bitmap;
	}

	private void setBitmap(View view, Bitmap bitmap) {
		setDrawable(view, new BitmapDrawable(view.getResources(), bitmap));
	}

	private void setDrawable(View view, Drawable drawable) {
		// Any view other than an ImageSwitcher is cast to ImageView.
		if (view instanceof ImageSwitcher) {
			((ImageSwitcher) view).setImageDrawable(drawable);
		} else {
			((ImageView) view).setImageDrawable(drawable);
		}
	}
}
