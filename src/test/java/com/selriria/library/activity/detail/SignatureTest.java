/*
 * Draws a stroke on the Signature screen through synthetic touch events. The form row must then
 * get an icon, and the submitted report must carry the drawing as a photo whose stored JPEG has
 * the drawing view's size. Leaving without drawing stores no image and shows no icon.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Form;
import com.selriria.library.Server;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
	}

	@Test
	public void drawnSignatureGoesWithTheReportAsAnImage() throws Exception {
		Activity form = Form.newReport(home);
		Form.fillIncident(form);
		Signature signature = (Signature) Form.tap("Signature");
		Signature.MyView view = signature.getMyView();
		// One stroke from (20,20) to (120,60): down, move, then up at the same point.
		touch(view, MotionEvent.ACTION_DOWN, 20, 20);
		touch(view, MotionEvent.ACTION_MOVE, 120, 60);
		touch(view, MotionEvent.ACTION_UP, 120, 60);
		AppDriver.pressBack();
		AppDriver.back();
		assertNotNull(((ImageView) Form.row(form, "Signature").findViewById(R.id.icon)).getDrawable());

		String report = Form.submit();
		// The photo's numeric id is captured so the uploaded file can be fetched from Server under
		// r/documents.
		Matcher m = Pattern.compile("<photo><id>(\\d+)</id><detailTypeId>113</detailTypeId>").matcher(report);
		assertTrue(report, m.find());
		byte[] jpeg = Server.bytes("r/documents/" + m.group(1) + ".jpg");
		Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The image keeps the full view size, so it is not cropped to the stroke's bounds.
		assertEquals(view.getWidth(), bm.getWidth());
		assertEquals(view.getHeight(), bm.getHeight());
	}

	@Test
	public void signatureScreenLeftWithoutDrawingSavesNothing() throws Exception {
		Activity form = Form.newReport(home);
		Activity signature = Form.tap("Signature");
		AppDriver.pressBack();
		AppDriver.back();
		com.selriria.library.detail.Signature detail = (com.selriria.library.detail.Signature) Form.working(form, "signature");
		assertTrue(detail.getImages().isEmpty());
		assertNull(((ImageView) Form.row(form, "Signature").findViewById(R.id.icon)).getDrawable());
	}

	private static void touch(Signature.MyView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and meta state is 0. The event is recycled
		// after dispatch because obtain takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
