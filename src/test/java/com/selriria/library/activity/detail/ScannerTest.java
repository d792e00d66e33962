/*
 * Checks the Asset tag detail with Barcode Scanner registered on the shadow package manager. A
 * scan result handed back to the scanner screen shows in the form row and is written into the
 * submitted report. A cancelled scan leaves the value null. Once no app answers the scan intent,
 * tapping the row asks to install the scanner instead.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.selriria.library.AppDriver;
import com.selriria.library.Form;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	/**
	 * Action of the intent the scanner screen sends. The registration and the sent-intent check
	 * both use it, and the default category is added when resolving.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;

	@Before
	public void setUp() throws Exception {
		home = AppDriver.startApp();
	}

	@Test
	public void scannedCodeGoesIntoTheFormAndTheReport() throws Exception {
		// This must come before the detail is tapped, so the scan intent has an app to resolve to.
		installBarcodeScanner();
		Activity form = Form.newReport(home);
		Form.fillIncident(form);
		Activity scanner = Form.tap("Asset tag");
		scan(scanner, Activity.RESULT_OK, "A-1234");
		assertTrue(scanner.isFinishing());
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(form, "Asset tag")).contains("A-1234"));

		String report = Form.submit();
		assertTrue(report, report.contains("<detail><detailType>118</detailType><value><![CDATA[A-1234]]></value>"));
	}

	@Test
	public void cancelledScanLeavesTheFieldAndNoScannerAppOffersItsInstall() throws Exception {
		installBarcodeScanner();
		Activity form = Form.newReport(home);
		Activity scanner = Form.tap("Asset tag");
		scan(scanner, Activity.RESULT_CANCELED, null);
		assertTrue(scanner.isFinishing());
		AppDriver.back();
		// With RESULT_CANCELED and no extras, the detail keeps no value.
		assertNull(Form.working(form, "scan").getValue());

		// Removing the resolve info under the same intent and package makes the next tap find no
		// scanner.
		shadowOf(form.getPackageManager()).removeResolveInfosForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), "com.google.zxing.client.android");
		Form.tap("Asset tag");
		AppDriver.dialog("Install Barcode Scanner?");
	}

	// Barcode Scanner (zxing) is installed on the device
	private static void installBarcodeScanner() {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), ri);
	}

	// Barcode Scanner was started for a result and gives it back
	private static void scan(Activity scanner, int resultCode, String contents) {
		Intent sent = AppDriver.app().getNextStartedActivity();
		assertEquals(SCAN, sent.getAction());
		// The result is delivered between pause and resume, as happens when another app returns a
		// result to a paused activity.
		AppDriver.controller(scanner).pause();
		Intent result = new Intent();
		if (contents != null) {
			result.putExtra("SCAN_RESULT", contents);
			result.putExtra("SCAN_RESULT_FORMAT", "CODE_128");
		}
		shadowOf(scanner).receiveResult(sent, resultCode, result);
		AppDriver.controller(scanner).resume();
	}
}
