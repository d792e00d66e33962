package com.selriria.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Plays Android's activity stack for the report form and its detail screens: the screen that starts another is
 * paused and stopped, the screen that finishes hands its result back to the one below, which resumes. Also finds
 * the form's rows by name and reads what the backend stand-in stored.
 */
public class FormDriver {
	private static List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private static List<Integer> requestCodes = new ArrayList<Integer>();
	private static Activity home;
	// screens that finished while stopped (a result closed them): they are not paused again
	private static List<Activity> stopped = new ArrayList<Activity>();

	/** Starts the app like AppDriver.startApp; the home screen is the bottom of the stack. */
	public static Activity home() {
		stack.clear();
		requestCodes.clear();
		stopped.clear();
		home = AppDriver.startApp();
		stack.add(null);
		requestCodes.add(-1);
		return home;
	}

	public static Activity top() {
		return activity(stack.get(stack.size() - 1));
	}

	// the home screen was started by AppDriver, which keeps no controller of it
	private static Activity activity(ActivityController<? extends Activity> controller) {
		return controller == null ? home : controller.get();
	}

	/** Waits until the top screen starts another, then pauses and stops the top and shows the new one. */
	public static Activity next() {
		final Intent[] started = new Intent[1];
		if (!AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				started[0] = AppDriver.app().getNextStartedActivity();
				return started[0] != null;
			}
		})) {
			throw new AssertionError("no activity was started by " + top());
		}
		ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
		ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		if (below != null && below.get().isFinishing()) {
			// it started the new screen and finished: it goes, and the result has no one to go to
			stack.remove(stack.size() - 1);
			requestCodes.remove(requestCodes.size() - 1);
			if (!stopped.remove(below.get())) {
				below.pause().stop();
			}
			below.destroy();
			forResult = null;
		} else if (below != null) {
			below.pause().stop();
		}
		try {
			Class<? extends Activity> c = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, started[0]);
			stack.add(controller);
			requestCodes.add(forResult == null ? -1 : forResult.requestCode);
			controller.setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		idle();
		return top();
	}

	/** The top screen has finished: it goes, and the screen below gets its result and resumes. */
	public static Activity back() {
		ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		if (!gone.get().isFinishing()) {
			throw new AssertionError(gone.get() + " has not finished");
		}
		if (stopped.remove(gone.get())) {
			gone.destroy();
		} else {
			gone.pause().stop().destroy();
		}
		ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		if (requestCode != -1) {
			ShadowActivity child = shadowOf(gone.get());
			shadowOf(activity(below)).callOnActivityResult(requestCode, child.getResultCode(), child.getResultIntent());
		}
		if (below != null && below.get().isFinishing()) {
			stopped.add(below.get());
		} else if (below != null) {
			below.restart().start().resume();
		}
		idle();
		return activity(below);
	}

	/** Presses the device's back button on the top screen. */
	public static void pressBack() {
		top().onBackPressed();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The top screen's options menu as the screen builds it now. */
	public static Menu options() {
		Menu m = new RoboMenu(top());
		top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** Picks a visible item of the top screen's options menu (after the 500 ms ReportEdit waits before it listens). */
	public static void menu(int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		MenuItem item = options().findItem(id);
		if (item == null || !item.isVisible()) {
			throw new AssertionError("the menu of " + top() + " shows no item "
					+ RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
		}
		top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** The row of the form (or a detail screen) whose name is shown as given. */
	public static ViewGroup row(Activity activity, String name) {
		View found = find(activity.findViewById(R.id.listDetail), name);
		if (found == null) {
			throw new AssertionError("no row " + name + " in " + AppDriver.texts(activity.findViewById(R.id.listDetail)));
		}
		return (ViewGroup) found;
	}

	// the row holds R.id.left (with the name) and R.id.right (with the value or the field)
	private static View find(View v, String name) {
		View ret = null;
		if (v.getId() == R.id.name && v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
			View left = v;
			while (left != null && left.getId() != R.id.left) {
				left = (View) left.getParent();
			}
			ret = left == null ? null : (View) left.getParent();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; ret == null && i < ((ViewGroup) v).getChildCount(); i++) {
				ret = find(((ViewGroup) v).getChildAt(i), name);
			}
		}
		return ret;
	}

	/** Taps a row that opens a detail screen, and shows that screen. */
	public static Activity tap(String name) {
		View v = row(top(), name).findViewById(R.id.right);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		return next();
	}

	/** Taps the item of the top screen's list that shows the text. */
	public static void pick(String text) {
		ListView list = (ListView) top().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (AppDriver.texts(v).contains(text + " | ")) {
				list.performItemClick(v, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + text + " in the list of " + top());
	}

	/** The text of a row's value. */
	public static String value(Activity activity, String name) {
		return ((TextView) row(activity, name).findViewById(R.id.value)).getText().toString();
	}

	/** Types into the row's inline field. */
	public static void type(Activity activity, String name, String text) {
		field(activity, name).setText(text);
	}

	public static EditText field(Activity activity, String name) {
		ViewGroup right = (ViewGroup) row(activity, name).findViewById(R.id.right);
		for (int i = 0; i < right.getChildCount(); i++) {
			if (right.getChildAt(i) instanceof EditText) {
				return (EditText) right.getChildAt(i);
			}
		}
		throw new AssertionError("no field in row " + name);
	}

	/**
	 * Rewrites the report type saved on disk (as a new version of it would be saved) and has the app read it again.
	 */
	public static void editReportType(Activity activity, String reportTypeId, String find, String replace) throws Exception {
		File file = activity.getFileStreamPath(reportTypeId + ".rt");
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		if (!xml.contains(find)) {
			throw new AssertionError("no " + find + " in " + xml);
		}
		Files.write(file.toPath(), xml.replace(find, replace).getBytes("UTF-8"));
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		app.forceReportTypeRefresh(reportTypeId);
		app.setReportType(app.getReportType());
	}

	/** The report XML the app makes of what is entered now (what UploadReport queues). */
	public static String reportXml() {
		AppOrderApplication app = (AppOrderApplication) top().getApplication();
		return app.getWorkingReportType().toXML(top());
	}

	/** Waits for the upload's completion broadcast and returns the report as the backend stand-in stored it. */
	public static Element storedReport() throws Exception {
		final String[] id = new String[1];
		if (!AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				for (Intent i : AppDriver.app().getBroadcastIntents()) {
					if ("com.selriria.intent.UPLOAD_COMPLETE".equals(i.getAction()) && i.getStringExtra("reportId") != null) {
						id[0] = i.getStringExtra("reportId");
						return true;
					}
				}
				return false;
			}
		})) {
			throw new AssertionError("the report was not uploaded");
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/report/getXml?id=" + id[0]).openConnection();
		InputStream in = c.getInputStream();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return doc.getDocumentElement();
		} finally {
			in.close();
		}
	}

	/** The stored detail of the given detail type (searched through nested details). */
	public static Element detail(Element report, String detailTypeId) {
		NodeList l = report.getElementsByTagName("detail");
		for (int i = 0; i < l.getLength(); i++) {
			Element d = (Element) l.item(i);
			if (detailTypeId.equals(text(d, "detailType"))) {
				return d;
			}
		}
		return null;
	}

	/** The text of a direct child element (value, selection, refersTo...), or null. */
	public static String text(Element e, String name) {
		if (e == null) {
			return null;
		}
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				return n.getTextContent();
			}
		}
		return null;
	}
}
