package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	private Backend backend;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
		home = AppDriver.startApp();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void scannedCodeGoesIntoTheFormAndTheReport() throws Exception {
		installBarcodeScanner();
		Activity form = MediaDriver.newReport(home);
		MediaDriver.fillIncident(form);
		Activity scanner = MediaDriver.open(form, "Asset tag");
		scan(scanner, Activity.RESULT_OK, "A-1234");
		assertTrue(scanner.isFinishing());
		MediaDriver.back(scanner, form);
		assertTrue(AppDriver.texts(MediaDriver.row(form, "Asset tag")).contains("A-1234"));

		String report = MediaDriver.submit(form);
		assertTrue(report, report.contains("<detail><detailType>118</detailType><value><![CDATA[A-1234]]></value>"));
	}

	@Test
	public void cancelledScanLeavesTheFieldAndNoScannerAppOffersItsInstall() throws Exception {
		installBarcodeScanner();
		Activity form = MediaDriver.newReport(home);
		Activity scanner = MediaDriver.open(form, "Asset tag");
		scan(scanner, Activity.RESULT_CANCELED, null);
		assertTrue(scanner.isFinishing());
		MediaDriver.back(scanner, form);
		AppOrderApplication app = (AppOrderApplication) form.getApplication();
		assertNull(app.getWorkingReportType().getDetails().findDetailTypeByType("scan").getValue());

		shadowOf(form.getPackageManager()).removeResolveInfosForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), "com.google.zxing.client.android");
		MediaDriver.open(form, "Asset tag");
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
		MediaDriver.controller(scanner).pause();
		Intent result = new Intent();
		if (contents != null) {
			result.putExtra("SCAN_RESULT", contents);
			result.putExtra("SCAN_RESULT_FORMAT", "CODE_128");
		}
		shadowOf(scanner).receiveResult(sent, resultCode, result);
		MediaDriver.controller(scanner).resume();
	}
}
