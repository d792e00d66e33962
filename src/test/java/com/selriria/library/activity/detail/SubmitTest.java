package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.service.UploadServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void submitUploadsTheWorkingReport() throws Exception {
		Activity home = AppDriver.startApp();
		final AppOrderApplication app = (AppOrderApplication) home.getApplication();
		app.getWorkingReportType().getDetails().findDetailTypeById(101L).setValue("Blocked drain");
		// no screen starts Submit: the intent it reads is its class alone
		Submit submit = (Submit) AppDriver.launch(new Intent(app, Submit.class));
		AlertDialog uploading = (AlertDialog) ((DialogFragment) submit.getSupportFragmentManager()
				.findFragmentByTag("upload_dialog")).getDialog();
		assertEquals("Uploading", shadowOf(uploading).getTitle().toString());

		String reportId = UploadServiceTest.completed().getStringExtra("reportId");
		assertTrue(UploadServiceTest.get("report/getXml?id=" + reportId).contains("Blocked drain"));
		AppDriver.click(uploading, "Continue");
		assertTrue(submit.isFinishing());
	}
}
