package com.selriria.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.backend.Backend;
import com.selriria.library.activity.Startup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the tests and the start command: grants the manifest's permissions, starts the
 * backend stand-in, creates the activities and services the app starts, and runs the main looper while the
 * app's own threads work.
 */
public class AppDriver {
	public static final int PORT = 8765;
	private static final long TIMEOUT = 20000;

	private static Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private static int startId = 0;

	public interface Condition {
		boolean holds();
	}

	public static Backend startBackend() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(pi.requestedPermissions);
		services.clear();
		return Backend.start(PORT);
	}

	public static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper and the services the app starts until the condition holds; false after the timeout. */
	public static boolean waitFor(Condition condition) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			if (condition.holds()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private static void runServices() {
		Intent intent;
		while ((intent = app().getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = app().getNextStoppedService()) != null) {
			stopService(intent.getComponent().getClassName());
		}
		for (String name : services.keySet().toArray(new String[0])) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				stopService(name);
			}
		}
	}

	private static void stopService(String name) {
		ServiceController<? extends Service> controller = services.remove(name);
		if (controller != null) {
			controller.destroy();
		}
	}

	public static <T extends Service> T service(Class<T> c) {
		ServiceController<? extends Service> controller = services.get(c.getName());
		return controller == null ? null : c.cast(controller.get());
	}

	/** Waits until the app starts an activity, then creates, starts and resumes it. */
	public static Activity next() {
		final Intent[] started = new Intent[1];
		if (!waitFor(new Condition() {
			public boolean holds() {
				started[0] = app().getNextStartedActivity();
				return started[0] != null;
			}
		})) {
			throw new AssertionError("no activity was started");
		}
		return launch(started[0]);
	}

	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			shadowOf(Looper.getMainLooper()).idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for a dialog with this title that is showing. */
	public static AlertDialog dialog(final String title) {
		if (!waitFor(new Condition() {
			public boolean holds() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && d.isShowing()
						&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
			}
		})) {
			Dialog d = ShadowDialog.getLatestDialog();
			throw new AssertionError("no dialog \"" + title + "\" but "
					+ (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : d));
		}
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static void click(AlertDialog dialog, String button) {
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			if (dialog.getButton(which) != null && button.equals(dialog.getButton(which).getText().toString())) {
				dialog.getButton(which).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no button " + button);
	}

	/** Launches the app from its launcher, accepts the privacy policy, terms and startup message, and returns home. */
	public static Activity startApp() {
		Activity startup = launch(new Intent(RuntimeEnvironment.getApplication(), Startup.class));
		click(dialog("Privacy Policy"), "Accept");
		click(dialog("Terms and Conditions"), "Accept");
		click(dialog("Alert"), "OK");
		Activity home = next();
		if (!startup.isFinishing()) {
			throw new AssertionError("Startup did not finish");
		}
		return home;
	}

	/** The texts of the visible TextViews (buttons included) under the view. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				sb.append(((TextView) v).getText()).append(" | ");
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					sb.append(texts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}
}
