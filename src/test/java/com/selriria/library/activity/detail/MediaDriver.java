package com.selriria.library.activity.detail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppDriver;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media helper's test driver: opens the new-report form, taps its rows, plays Android's part when a screen
 * opened from another one ends (the caller gets the result and is resumed), and reads the backend stand-in.
 */
public class MediaDriver {
	private static Map<Activity, Intent> sent = new WeakHashMap<Activity, Intent>();

	/** The home screen's New: the new-report form of the current report type (ReportEdit). */
	public static Activity newReport(Activity home) {
		home.findViewById(R.id.fo_new_button).performClick();
		Activity form = start(home);
		// ReportEdit takes menu clicks half a second after it resumed
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		return form;
	}

	/** The form row of the detail with this name. */
	public static ViewGroup row(Activity form, String name) {
		ViewGroup list = (ViewGroup) form.findViewById(R.id.listDetail);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			TextView tv = (TextView) v.findViewById(R.id.name);
			if (tv != null && name.equals(tv.getText().toString())) {
				return (ViewGroup) v;
			}
		}
		throw new AssertionError("no row " + name + " in " + AppDriver.texts(list));
	}

	/** Taps the row of this detail: the screen it starts opens over the form, which is paused. */
	public static Activity open(Activity form, String name) {
		row(form, name).findViewById(R.id.right).performClick();
		return start(form);
	}

	/**
	 * The screen the activity just started (an implicit intent resolved as Android does), created and resumed;
	 * the activity itself is paused.
	 */
	public static Activity start(Activity from) {
		controller(from).pause();
		final Intent[] started = new Intent[1];
		if (!AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				started[0] = AppDriver.app().getNextStartedActivity();
				return started[0] != null;
			}
		})) {
			throw new AssertionError("no activity was started");
		}
		Intent intent = started[0];
		if (intent.getComponent() == null) {
			ResolveInfo ri = from.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			intent = new Intent(intent).setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		Activity a = AppDriver.launch(intent);
		sent.put(a, started[0]);
		return a;
	}

	/**
	 * The screen started for a result has ended (finish, or back when it has not finished): Android pauses it,
	 * hands its result to the screen below, resumes that one and destroys the ended one.
	 */
	public static void back(Activity ended, Activity below) {
		end(ended, below, true);
	}

	/** The same for a screen started without a result (startActivity). */
	public static void close(Activity ended, Activity below) {
		end(ended, below, false);
	}

	private static void end(Activity ended, Activity below, boolean result) {
		if (!ended.isFinishing()) {
			ended.onBackPressed();
		}
		controller(ended).pause();
		if (result) {
			shadowOf(below).receiveResult(sent.remove(ended), shadowOf(ended).getResultCode(), shadowOf(ended).getResultIntent());
		}
		controller(below).resume();
		controller(ended).stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
	}

	/** Fills what the Incidents form asks before it submits: the title, a category and the reporter. */
	public static void fillIncident(Activity form) {
		fillRequired(form);
		fillReporter(form);
	}

	/** Fills the reporter's name, email and phone (the form suggests them). */
	public static void fillReporter(Activity form) {
		Activity reporter = open(form, "Reporter");
		ViewGroup rows = (ViewGroup) reporter.findViewById(R.id.listDetail);
		edit(rows, 0).setText("Sam Lee");
		edit(rows, 1).setText("sam.lee@example.com");
		edit(rows, 2).setText("5035550199");
		back(reporter, form);
	}

	/** Fills the Incidents form's required fields: the title and a category. */
	public static void fillRequired(Activity form) {
		edit(row(form, "Title"), 0).setText("Broken bench");
		Activity select = open(form, "Category");
		ListView list = (ListView) select.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(3);
		back(select, form);
	}

	/** The i-th text field under the view. */
	public static EditText edit(View v, int i) {
		List<EditText> found = new ArrayList<EditText>();
		edits(v, found);
		return found.get(i);
	}

	private static void edits(View v, List<EditText> found) {
		if (v instanceof EditText) {
			found.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				edits(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}

	/**
	 * Submit on the form, then waits until the upload is complete; the Incident the backend stored (report/getXml),
	 * with its photos and audio clips.
	 */
	public static String submit(Activity form) throws IOException {
		return submit(form, "1");
	}

	/** The same for a report of that type. */
	public static String submit(Activity form, String reportTypeId) throws IOException {
		shadowOf(form).clickMenuItem(R.id.submit);
		AppDriver.dialog("Upload Complete");
		// the report stored last has the highest id
		String list = new String(get("report/getXmlList?reportTypeId=" + reportTypeId + "&scope=All&qty=1000"), "UTF-8");
		Matcher m = Pattern.compile("<report id=\"(\\d+)\"").matcher(list);
		long id = -1;
		while (m.find()) {
			id = Math.max(id, Long.parseLong(m.group(1)));
		}
		return new String(get("report/getXml?id=" + id), "UTF-8");
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> controller(Activity a) {
		return (ActivityController<Activity>) ReflectionHelpers.getField(shadowOf(a), "controller");
	}

	/** The body of a GET to the backend stand-in. */
	public static byte[] get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/" + path).openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
