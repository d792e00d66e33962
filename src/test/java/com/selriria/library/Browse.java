package com.selriria.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the browsing tests (lists, map, calendar, report views): the backend's own routes for test data and
 * checks, the parts of Android that Robolectric leaves out (searchable activities, frames, a new intent for a
 * singleTop activity), and finding rows and views.
 */
public class Browse {
	/**
	 * Android's SearchManager reads an activity's searchable configuration from its manifest meta-data, falling back
	 * to the application's default_searchable; Robolectric's answers null, which leaves a SearchView inert.
	 */
	@Implements(SearchManager.class)
	public static class Searchables extends ShadowSearchManager {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName componentName) {
			try {
				Context context = RuntimeEnvironment.getApplication();
				PackageManager pm = context.getPackageManager();
				Bundle meta = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData;
				if (meta == null || meta.getInt("android.app.searchable") == 0) {
					String name = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
							.getString("android.app.default_searchable");
					componentName = new ComponentName(context, name);
					meta = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData;
				}
				Method m = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class,
						ComponentName.class);
				m.setAccessible(true);
				return (SearchableInfo) m.invoke(null, context, context.getResources().getXml(meta.getInt("android.app.searchable")),
						componentName);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Uploads a report as the user through the backend's phone/report route; returns its id. */
	public static String upload(String userId, String reportXml) throws Exception {
		String response = request("phone/report?userid=" + userId, reportXml.getBytes("UTF-8"));
		return find("<ReportId>(\\d+)</ReportId>", response);
	}

	/** A report of type 1 (Incidents) with a title and, if lat is given, the device location. */
	public static String incident(String userId, String title, Double lat, Double lon) throws Exception {
		return upload(userId, "<Report reportType=\"1\">" + (lat == null ? "" : "<location>" + lat + "," + lon + "</location>")
				+ "<Detail detailType=\"101\"><![CDATA[" + title + "]]></Detail></Report>");
	}

	/** GETs a backend path (or POSTs the body when one is given) and returns the answer. */
	public static String request(String path, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/" + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/** The number of reports of the type the backend holds (all users, all statuses). */
	public static int stored(String reportTypeId) throws Exception {
		String xml = request("report/getXmlList?userid=1&reportTypeId=" + reportTypeId + "&off=0&qty=1&scope=2", null);
		return Integer.parseInt(find("<qty>(\\d+)</qty>", xml));
	}

	public static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		if (!m.find()) {
			throw new AssertionError("no " + regex + " in " + text);
		}
		return m.group(1);
	}

	/** The messages the class logged (its URLs, the XML it saved...), oldest first. */
	public static List<String> logged(Class<?> c) {
		List<String> ret = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(c.toString())) {
			ret.add(item.msg);
		}
		return ret;
	}

	/** Lets time pass on the main looper: drawing frames (layout after a scroll) and delayed posts run. */
	public static void frames(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Android's part when an intent reaches a singleTop activity already on top: pause, new intent, resume. */
	public static void newIntent(Activity activity, Intent intent) {
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnNewIntent(activity, intent);
		instrumentation.callActivityOnResume(activity);
	}

	/** Taps the visible list row showing the text. */
	public static void tapRow(ListView lv, String text) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (AppDriver.texts(lv.getChildAt(i)).contains(text)) {
				lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + AppDriver.texts(lv));
	}

	/** The first view of the class under v. */
	public static <T> T first(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = first(((ViewGroup) v).getChildAt(i), c);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The direct child of the group whose texts start with the text. */
	public static View child(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (AppDriver.texts(group.getChildAt(i)).startsWith(text)) {
				return group.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + AppDriver.texts(group));
	}

	/** Waits, drawing frames, until the view's visible texts contain the text; returns them. */
	public static String waitForText(final View view, final String text) {
		if (!AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				frames(20);
				return AppDriver.texts(view).contains(text);
			}
		})) {
			throw new AssertionError("no \"" + text + "\" in " + AppDriver.texts(view));
		}
		return AppDriver.texts(view);
	}

	/** Waits, drawing frames, until the list's first visible row shows the text. */
	public static void waitForFirstRow(final ListView lv, final String text) {
		if (!AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				frames(20);
				return AppDriver.texts(lv).startsWith(text);
			}
		})) {
			throw new AssertionError("first row is not \"" + text + "\" in " + AppDriver.texts(lv));
		}
	}

	public static String waitForText(Activity activity, String text) {
		return waitForText(activity.getWindow().getDecorView(), text);
	}
}
