/*
 * Robolectric tests of the tools screen, which every test reaches through the tools helper and the
 * options menu. They check its rows and what each row opens, and that the Send Log question
 * survives recreation. They also cover Reset: it fetches the report type configuration again and
 * restarts home, works offline for a user with no report types, and is abandoned when its dialog
 * is cancelled. The backend rule's server is the state that bumpReportType changes and that the
 * saved 2.rt file shows.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/**
	 * Clicks the tools item of the current activity's options menu and returns the activity that
	 * AppDriver.next gives back.
	 */
	private Activity tools(Activity home) {
		AppDriver.menu(com.selriria.R.id.tools);
		return AppDriver.next();
	}

	@Test
	public void eachToolOpensItsScreenOrAlert() {
		Activity tools = tools(AppDriver.startApp());
		// The Uploads and Downloads rows carry their queue counts in the label, here 0 for both.
		assertEquals("About | Uploads - 0 | Downloads - 0 | Send Log | Reset | ",
				AppDriver.texts(tools.findViewById(android.R.id.list)));
		AppDriver.pick("About");
		AppDriver.alert("Selriria\r\n\r\nVersion code: 1\r\nVersion name:1.0\r\n");
		AppDriver.pick("Uploads - 0");
		assertEquals(UploadList.class, AppDriver.next().getClass());
		// Both back steps are needed to return to the tools list so the next pick can find its
		// row.
		AppDriver.pressBack();
		AppDriver.back();
		AppDriver.pick("Downloads - 0");
		assertEquals(DownloadList.class, AppDriver.next().getClass());
		AppDriver.pressBack();
		AppDriver.back();
		AppDriver.pick("Send Log");
		AppDriver.click(AppDriver.dialog("SendLog"), "Install");
		Intent market = AppDriver.app().getNextStartedActivity();
		assertEquals("market://details?id=org.l6n.sendlog", market.getDataString());
	}

	@Test
	public void theSendLogQuestionOutlivesARotation() {
		Activity tools = tools(AppDriver.startApp());
		AppDriver.pick("Send Log");
		AppDriver.dialog("SendLog");
		// recreate rebuilds the activity as a rotation would; the dialog is looked up again by its
		// title, so it must be shown anew after recreation.
		AppDriver.controller(tools).recreate();
		AppDriver.click(AppDriver.dialog("SendLog"), "Install");
		assertEquals("market://details?id=org.l6n.sendlog", AppDriver.app().getNextStartedActivity().getDataString());
	}

	@Test
	public void resetDownloadsTheConfigurationAgainAndRestartsHome() throws Exception {
		Activity home = AppDriver.startApp();
		// 2.rt is the saved configuration of report type 2; its reportVersion moves from 1 to 2
		// only if Reset downloads again after bumpReportType.
		assertTrue(AppDriver.file(home, "2.rt").contains("<reportVersion>1</reportVersion>"));
		backend.get().bumpReportType(2);
		tools(home);
		AppDriver.pick("Reset");
		AppDriver.dialog("Reset");

		Activity restarted = AppDriver.next();
		assertEquals(MenuButtons.class, restarted.getClass());
		// RESTART is carried as the string "true", not as a boolean extra.
		assertEquals("true", restarted.getIntent().getStringExtra(Home.RESTART));
		assertTrue(AppDriver.file(home, "2.rt").contains("<reportVersion>2</reportVersion>"));
	}

	@Test
	public void resetWithoutTheServerForAUserWithoutReportTypesWorksOffline() throws Exception {
		Activity home = AppDriver.startApp();
		((AppOrderApplication) home.getApplication()).getStartupData().getReportTypes().getReportTypes().clear();
		backend.stop();
		tools(home);
		AppDriver.pick("Reset");
		AppDriver.toast("No internet connectivity. Working offline");
	}

	@Test
	public void cancelOnTheResetDialogStopsTheReset() throws Exception {
		Activity home = AppDriver.startApp();
		backend.get().bumpReportType(2);
		tools(home);
		// the server answers once the user has cancelled
		synchronized ((Object) ReflectionHelpers.getField(backend.get(), "store")) {
			AppDriver.pick("Reset");
			AppDriver.click(AppDriver.dialog("Reset"), "Cancel");
		}
		// Waits for FieldOfficerCore to stop running, then idles so that a late result would show
		// as a started activity or a rewritten 2.rt.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return !AppDriver.running(FieldOfficerCore.class);
			}
		}));
		AppDriver.idle();
		assertNull(AppDriver.app().getNextStartedActivity());
		assertTrue(AppDriver.file(home, "2.rt").contains("<reportVersion>1</reportVersion>"));
	}
}
