package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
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
	public void firstRunRegistersConfiguresAndOpensHome() {
		Activity home = AppDriver.startApp();
		assertEquals(MenuButtons.class, home.getClass());
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		assertNotNull(app.getStartupData().getUser());
		assertTrue(home.getFileStreamPath("userProfile.xml").exists());
		assertTrue(home.getFileStreamPath("1.rt").exists());
	}
}
