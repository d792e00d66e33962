/*
 * Sets one detail of the working report directly in the application and launches Submit on its
 * own. It checks that Submit uploads at once behind an Uploading dialog and finishes after
 * Continue.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void submitUploadsTheWorkingReport() throws Exception {
		Activity home = AppDriver.startApp();
		final AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// Detail 101 is written on the working report type, which Submit then sends.
		app.getWorkingReportType().getDetails().findDetailTypeById(101L).setValue("Blocked drain");
		// no screen starts Submit: the intent it reads is its class alone
		Submit submit = (Submit) AppDriver.launch(new Intent(app, Submit.class));
		AlertDialog uploading = (AlertDialog) Form.uploadDialog(submit).getDialog();
		assertEquals("Uploading", shadowOf(uploading).getTitle().toString());

		// The server already holds the report while the dialog is still open, so the upload does
		// not wait for Continue.
		assertTrue(Server.storedReport().contains("Blocked drain"));
		AppDriver.click(uploading, "Continue");
		assertTrue(submit.isFinishing());
	}
}
