package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.TaskDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private Activity tools(Activity home) {
		TaskDriver.clickMenu(home, com.selriria.R.id.tools);
		return AppDriver.next();
	}

	@Test
	public void eachToolOpensItsScreenOrAlert() {
		Activity tools = tools(AppDriver.startApp());
		assertEquals("About | Uploads - 0 | Downloads - 0 | Send Log | Reset | ",
				AppDriver.texts(tools.findViewById(android.R.id.list)));
		Screens.pick(tools, 0);
		Screens.alert("Selriria\r\n\r\nVersion code: 1\r\nVersion name:1.0\r\n");
		Screens.pick(tools, 1);
		assertEquals(UploadList.class, AppDriver.next().getClass());
		Screens.pick(tools, 2);
		assertEquals(DownloadList.class, AppDriver.next().getClass());
		Screens.pick(tools, 3);
		AppDriver.click(AppDriver.dialog("SendLog"), "Install");
		Intent market = AppDriver.app().getNextStartedActivity();
		assertEquals("market://details?id=org.l6n.sendlog", market.getDataString());
	}

	@Test
	public void resetDownloadsTheConfigurationAgainAndRestartsHome() throws Exception {
		Activity home = AppDriver.startApp();
		assertTrue(Screens.file(home, "2.rt").contains("<reportVersion>1</reportVersion>"));
		backend.bumpReportType(2);
		Screens.pick(tools(home), 4);
		AppDriver.dialog("Reset");

		Activity restarted = AppDriver.next();
		assertEquals(MenuButtons.class, restarted.getClass());
		assertEquals("true", restarted.getIntent().getStringExtra(Home.RESTART));
		assertTrue(Screens.file(home, "2.rt").contains("<reportVersion>2</reportVersion>"));
	}
}
