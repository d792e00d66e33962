/*
 * Gives the user a full-screen view for drawing a signature with a finger. When the detail already
 * holds images, the first one is decoded from the app's private files and painted under the new
 * strokes. A touch down starts a new stroke and marks the detail as drawn on. Movement extends the
 * stroke, and every event triggers a redraw. getMyView exposes the view to other code.
 */
package com.selriria.library.activity.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Utilities;

import java.util.List;

public class Signature extends DetailActivity {
	private static final String TAG = Signature.class.toString();

	private MyView myView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			myView = new MyView(this);
			setContentView(myView);
		}
	}

	public MyView getMyView() {
		return myView;
	}

	public class MyView extends View {
		/**
		 * One path collects every stroke. Each touch down starts a new sub-path with moveTo
		 * without clearing the earlier ones.
		 */
		private Path path = new Path();
		private Paint paint = new Paint();
		private Bitmap previous = null;

		public MyView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			// the signature saved before, drawn on
			List<String> images = ((com.selriria.library.detail.Signature) core.getDetail()).getImages();
			if (images.size() > 0) {
				Log.d(TAG, "drawing on " + images.get(0));
				// This is only set when an image exists. Otherwise the canvas starts blank.
				previous = Utilities.decodeFile(context.getFileStreamPath(images.get(0)), -1);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Each frame clears to white, draws any earlier bitmap unscaled at the top-left corner
			// and then draws all strokes on top.
			canvas.drawColor(Color.WHITE);
			if (previous != null) {
				canvas.drawBitmap(previous, 0, 0, null);
			}
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				path.moveTo(event.getX(), event.getY());
				((com.selriria.library.detail.Signature) core.getDetail()).setDrew(true);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				path.lineTo(event.getX(), event.getY());
			}
			invalidate();
			// Returning true for the down event makes Android send the following move events to
			// this view.
			return true;
		}
	}
}
