package com.selriria.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.selriria.R;
import com.selriria.library.activity.Login;
import com.selriria.library.utility.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * Helpers of the activity (task), punch clock and chat tests, on top of AppDriver: a first start through the
 * log-in screen, activities kept with their controllers (to pause them while another screen is on top and
 * to hand them results), the rows of a detail list, and the options menu as the activity builds it.
 */
public class TaskDriver {

	/** A fresh install started on the log-in screen (as Login.login opens it): logs in and returns home. */
	public static Activity login(String username, String password) {
		final Activity login = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return login.findViewById(R.id.username) != null;
			}
		});
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		AppDriver.click(AppDriver.dialog("Privacy Policy"), "Accept");
		AppDriver.click(AppDriver.dialog("Terms and Conditions"), "Accept");
		AppDriver.click(AppDriver.dialog("Alert"), "OK");
		return AppDriver.next();
	}

	/** Like AppDriver.next(), but keeps the controller. */
	public static ActivityController<? extends Activity> next() {
		final Intent[] started = new Intent[1];
		if (!AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				started[0] = AppDriver.app().getNextStartedActivity();
				return started[0] != null;
			}
		})) {
			throw new AssertionError("no activity was started");
		}
		try {
			Class<? extends Activity> c = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, started[0]).setup();
			idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of the activity's detail list whose texts start with the given text. */
	public static View row(Activity activity, String start) {
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.listDetail);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppDriver.texts(list.getChildAt(i)).startsWith(start)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + start + " in " + AppDriver.texts(list));
	}

	/** The options menu as the activity (and its fragments) create it. */
	public static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Clicks an options menu item the activity shows. */
	public static void clickMenu(Activity activity, int id) {
		if (menu(activity).findItem(id) == null) {
			throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id));
		}
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Picks the spinner's item whose text is the given one. */
	public static void select(Spinner spinner, String text) {
		Adapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (text.equals(text(adapter.getItem(i)))) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + text + " in " + items(spinner));
	}

	/** The texts of the spinner's items, comma-separated. */
	public static String items(Spinner spinner) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			sb.append(i > 0 ? "," : "").append(text(spinner.getAdapter().getItem(i)));
		}
		return sb.toString();
	}

	/** An item's text as an ArrayAdapter shows it. */
	private static String text(Object item) {
		String ret = item == null ? null : item.toString();
		return ret == null ? "" : ret;
	}

	/** From home: Open, then the report with this title in the list; returns the report's screen, loaded. */
	public static ActivityController<? extends Activity> openReport(Activity home, final String title) {
		home.findViewById(R.id.fo_open_button).performClick();
		ActivityController<? extends Activity> list = next();
		final ListView listView = (ListView) list.get().findViewById(android.R.id.list);
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.texts(listView).contains(title);
			}
		});
		int position = -1;
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(listView.getAdapter().getItem(i)))) {
				position = i;
			}
		}
		shadowOf(listView).performItemClick(position);
		list.pause();
		final ActivityController<? extends Activity> view = next();
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.texts(view.get().getWindow().getDecorView()).contains(title + " | ");
			}
		});
		return view;
	}

	/**
	 * Clicks the date button of a (resumed) screen, picks the day on the CalendarActivity it opens and hands the
	 * picked date back to the screen, which resumes.
	 */
	public static void pickDate(ActivityController<? extends Activity> screen, int buttonId, int year, int month, int day) {
		screen.get().findViewById(buttonId).performClick();
		Intent intent = shadowOf(screen.get()).peekNextStartedActivityForResult().intent;
		screen.pause();
		Activity calendar = next().get();
		((DatePicker) ((ViewGroup) calendar.findViewById(android.R.id.button1).getParent()).getChildAt(0)).updateDate(year, month, day);
		((Button) calendar.findViewById(android.R.id.button1)).performClick();
		shadowOf(screen.get()).receiveResult(intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
		screen.resume();
		idle();
	}

	/** A GET to the backend stand-in. */
	public static String get(String path) {
		return Utilities.readUrl("http://127.0.0.1:" + AppDriver.PORT + "/" + path);
	}

	/** The <tag>..</tag> element of the xml whose child <id> is the given one. */
	public static String element(String xml, String tag, String id) {
		for (String part : xml.split("<" + tag + ">")) {
			if (part.startsWith("<id>" + id + "</id>")) {
				return part.substring(0, part.indexOf("</" + tag + ">"));
			}
		}
		throw new AssertionError("no " + tag + " " + id + " in " + xml);
	}
}
