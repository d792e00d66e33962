package com.selriria.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.activity.Login;
import com.selriria.library.activity.Startup;
import com.selriria.library.utility.Utilities;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests and the start command: grants the manifest's permissions, starts the
 * backend stand-in, keeps the screens the app starts as Android's activity stack, creates the services the app
 * starts, and runs the main looper while the app's own threads work. Also does what the user does on a screen.
 */
public class AppDriver {
	public static final int PORT = 8765;
	/**
	 * Milliseconds of wall-clock time each waitFor allows: 20 s.
	 */
	private static final long TIMEOUT = 20000;

	private static Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Never reset, so each startCommand in the run gets a new id; the first is 1.
	 */
	private static int startId = 0;
	/**
	 * stack and requestCodes run in parallel: entry i holds the request code of screen i, or -1
	 * for none.
	 */
	private static List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private static List<Integer> requestCodes = new ArrayList<Integer>();
	// screens that finished while stopped (a result closed them): they are not paused again
	private static List<Activity> stopped = new ArrayList<Activity>();

	public interface Condition {
		boolean holds();
	}

	/**
	 * The backend stand-in, fresh from its seed, for each test (after the manifest's permissions are granted);
	 * stop and restart for a server that is away for a while.
	 */
	public static class BackendRule extends ExternalResource {
		private Backend backend;
		private boolean running;

		@Override
		protected void before() throws IOException {
			Application app = RuntimeEnvironment.getApplication();
			try {
				PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
				// Grants every permission the manifest requests, so the app's permission checks
				// pass.
				shadowOf(app).grantPermissions(pi.requestedPermissions);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
			services.clear();
			stack.clear();
			requestCodes.clear();
			stopped.clear();
			restart();
		}

		@Override
		protected void after() {
			stop();
		}

		/** The running stand-in, for its test hooks. */
		public Backend get() {
			return backend;
		}

		public void stop() {
			if (running) {
				backend.stop();
				running = false;
			}
		}

		public void restart() throws IOException {
			backend = Backend.start(PORT);
			running = true;
		}
	}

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
				// getInt gives 0 when the activity has no searchable resource of its own, so the
				// application default is used.
				if (meta == null || meta.getInt("android.app.searchable") == 0) {
					String name = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
							.getString("android.app.default_searchable");
					componentName = new ComponentName(context, name);
					meta = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData;
				}
				// A non-public static method of SearchableInfo, reached by reflection, that parses
				// the searchable XML resource.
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

	public static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper and the services the app starts until the condition holds; false after the timeout. */
	public static boolean waitFor(Condition condition) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			// The looper runs first, so services started by its posts are handled by runServices
			// in the same round.
			idle();
			runServices();
			if (condition.holds()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The pause between rounds gives the app's own threads time to work.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt counts as a timeout.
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
					// One controller per service class: later starts reuse it and only call
					// startCommand, as Android does with a running service.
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
		// A copy of the keys, because stopService removes entries during the loop.
		for (String name : services.keySet().toArray(new String[0])) {
			// A service that called stopSelf is destroyed here.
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

	/** The app stops the service (as when its process ends), which is destroyed. */
	public static void endService(final Class<? extends Service> c) {
		Context context = RuntimeEnvironment.getApplication();
		context.stopService(new Intent(context, c));
		waitFor(new Condition() {
			public boolean holds() {
				// Done once runServices has destroyed it and dropped it from services.
				return service(c) == null;
			}
		});
	}

	/** The service stopped and started again (a sync runs when DownloadService starts). */
	public static void restartService(Class<? extends Service> c) {
		endService(c);
		Context context = RuntimeEnvironment.getApplication();
		context.startService(new Intent(context, c));
	}

	public static <T extends Service> T service(Class<T> c) {
		ServiceController<? extends Service> controller = services.get(c.getName());
		return controller == null ? null : c.cast(controller.get());
	}

	/** Whether a thread that one of the classes started (an anonymous Thread of its own) is still running. */
	public static boolean running(Class<?>... classes) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (Class<?> c : classes) {
				// Only thread subclasses nested in c match; a plain Thread running a Runnable has
				// no enclosing class and never does.
				if (t.getClass().getEnclosingClass() == c) {
					return true;
				}
			}
		}
		return false;
	}

	/** The latest broadcast of the action, or null. */
	public static Intent broadcast(String action) {
		Intent ret = null;
		for (Intent intent : app().getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				ret = intent;
			}
		}
		return ret;
	}

	/** The messages the class logged (its URLs, the XML it saved...), oldest first. */
	public static List<String> logged(Class<?> c) {
		List<String> ret = new ArrayList<String>();
		// The tag is Class.toString(), e.g. "class com.selriria.library.xml.Parser", as the TAG
		// constants use.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(c.toString())) {
			ret.add(item.msg);
		}
		return ret;
	}

	/** The device's GPS has a fix here. */
	public static void gps(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Set to now so the fix counts as current.
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	public static String file(Context context, String name) throws IOException {
		return Utilities.readFile(context.getFileStreamPath(name).getPath());
	}

	/** The app's files with these endings. */
	public static List<String> files(Context context, String... endings) {
		List<String> ret = new ArrayList<String>();
		for (String name : context.fileList()) {
			for (String ending : endings) {
				if (name.endsWith(ending)) {
					ret.add(name);
				}
			}
		}
		return ret;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper: drawing frames (layout after a scroll) and delayed posts run. */
	public static void frames(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Waits until the app starts an activity, then shows it over the top screen, which is paused and stopped (or,
	 * when it has finished, destroyed); an implicit intent is resolved as Android does.
	 */
	public static Activity next() {
		final Intent[] started = new Intent[1];
		if (!waitFor(new Condition() {
			public boolean holds() {
				started[0] = app().getNextStartedActivity();
				return started[0] != null;
			}
		})) {
			// Fails when nothing was started within TIMEOUT.
			throw new AssertionError("no activity was started" + (stack.isEmpty() ? "" : " by " + top()));
		}
		int requestCode = -1;
		if (!stack.isEmpty()) {
			ShadowActivity.IntentForResult forResult;
			// Records are drained until the one holding the very same Intent object; a plain
			// startActivity leaves requestCode -1.
			while ((forResult = shadowOf(top()).getNextStartedActivityForResult()) != null && forResult.intent != started[0]) {
				// started by a test's own hand
			}
			// -1 means back() delivers no result.
			requestCode = forResult == null ? -1 : forResult.requestCode;
		}
		return show(started[0], requestCode);
	}

	/** Shows a screen started from outside the app's screens (the launcher, a notification). */
	public static Activity launch(Intent intent) {
		return show(intent, -1);
	}

	private static Activity show(Intent intent, int requestCode) {
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (below.get().isFinishing()) {
				// it started the new screen and finished: it goes, and the result has no one to go to
				stack.remove(stack.size() - 1);
				requestCodes.remove(requestCodes.size() - 1);
				// A screen that is already stopped is not paused again.
				if (!stopped.remove(below.get())) {
					below.pause().stop();
				}
				below.destroy();
				requestCode = -1;
			} else {
				below.pause().stop();
			}
		}
		if (intent.getComponent() == null) {
			Context context = RuntimeEnvironment.getApplication();
			// MATCH_DEFAULT_ONLY, as startActivity resolves: only activities with the DEFAULT
			// category.
			ResolveInfo ri = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			intent = new Intent(intent).setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
			// Pushed before setup, so top() gives the new screen while it is being created.
			stack.add(controller);
			requestCodes.add(requestCode);
			// setup runs create, start, postCreate and resume.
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
		// Popped at the same index as the stack, so the two lists stay aligned.
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		// back() is only for a screen that called finish(); pressBack makes a screen finish.
		if (!gone.get().isFinishing()) {
			throw new AssertionError(gone.get() + " has not finished");
		}
		// as Android does: the finished screen pauses, the one below comes back, then the finished one is destroyed
		boolean goneStopped = stopped.remove(gone.get());
		if (!goneStopped) {
			gone.pause();
		}
		ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		boolean finished = below.get().isFinishing();
		if (!finished) {
			// onRestart and then onStart, as for a screen coming back.
			below.restart().start();
		}
		// the result comes after onStart, before onResume
		if (requestCode != -1) {
			ShadowActivity child = shadowOf(gone.get());
			shadowOf(below.get()).callOnActivityResult(requestCode, child.getResultCode(), child.getResultIntent());
		}
		// The screen below finished in onActivityResult: it stops now and is recorded, so it is
		// not paused again.
		if (!finished && below.get().isFinishing()) {
			below.stop();
		}
		// A finishing screen below is not resumed; it stays in stopped until show or back removes
		// it.
		if (below.get().isFinishing()) {
			if (!stopped.contains(below.get())) {
				stopped.add(below.get());
			}
		} else {
			below.resume();
		}
		if (!goneStopped) {
			gone.stop();
		}
		gone.destroy();
		idle();
		return below.get();
	}

	/** Presses the device's back button on the top screen. */
	public static void pressBack() {
		top().onBackPressed();
		idle();
	}

	public static Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The screen under this one. */
	public static Activity below(Activity activity) {
		// The activity must be shown and not the bottom screen.
		return stack.get(stack.indexOf(controller(activity)) - 1).get();
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> controller(Activity activity) {
		for (ActivityController<? extends Activity> controller : stack) {
			if (controller.get() == activity) {
				return (ActivityController<Activity>) controller;
			}
		}
		throw new AssertionError(activity + " is not shown");
	}

	/** Android's part when an intent reaches a singleTop activity already on top: pause, new intent, resume. */
	public static void newIntent(Activity activity, Intent intent) {
		controller(activity).newIntent(intent);
		idle();
	}

	/** Launches the app from its launcher, accepts the privacy policy, terms and startup message, and returns home. */
	public static Activity startApp() {
		Activity startup = launch(new Intent(RuntimeEnvironment.getApplication(), Startup.class));
		acceptStartupDialogs();
		Activity home = next();
		// Startup must finish once it opens the home screen.
		if (!startup.isFinishing()) {
			throw new AssertionError("Startup did not finish");
		}
		return home;
	}

	/** Accepts the privacy policy and terms and the startup message that a first start or login shows. */
	public static void acceptStartupDialogs() {
		// The three dialogs come in this order; each is waited for in turn.
		click(dialog("Privacy Policy"), "Accept");
		click(dialog("Terms and Conditions"), "Accept");
		click(dialog("Alert"), "OK");
	}

	/**
	 * The Login screen as Login.login starts it (after a logout on a device without an anonymous user), once
	 * its form shows.
	 */
	public static Activity loginScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class);
		intent.putExtra(Login.REASON, "login");
		return form(launch(intent));
	}

	/** Waits until the login form (set up on the UI thread after the saved-user check) shows. */
	public static Activity form(final Activity login) {
		waitFor(new Condition() {
			public boolean holds() {
				// The password field exists only once the form is inflated.
				return login.findViewById(R.id.password) != null;
			}
		});
		return login;
	}

	/** A fresh install started on the log-in screen: logs in and returns the configured home screen. */
	public static Activity logIn(String username, String password) {
		return logIn(loginScreen(), username, password);
	}

	public static Activity logIn(Activity login, String username, String password) {
		fill(login, R.id.username, username);
		fill(login, R.id.password, password);
		login.findViewById(R.id.login_button).performClick();
		acceptStartupDialogs();
		return next();
	}

	public static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The screen's action bar title. */
	public static String title(Activity activity) {
		return String.valueOf(((SherlockFragmentActivity) activity).getSupportActionBar().getTitle());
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
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for a showing alert with this message. */
	public static AlertDialog alert(final String message) {
		if (!waitFor(new Condition() {
			public boolean holds() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && d.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			}
		})) {
			Dialog d = ShadowDialog.getLatestDialog();
			throw new AssertionError("no alert \"" + message + "\" but "
					+ (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : d));
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void click(AlertDialog dialog, String button) {
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			// The button's text must match exactly.
			if (dialog.getButton(which) != null && button.equals(dialog.getButton(which).getText().toString())) {
				dialog.getButton(which).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + button);
	}

	/** Waits for the toast with this text. */
	public static void toast(final String text) {
		if (!waitFor(new Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		})) {
			throw new AssertionError("no toast \"" + text + "\" but " + ShadowToast.getTextOfLatestToast());
		}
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

	/** Waits, drawing frames, until the view's visible texts contain the text; returns them. */
	public static String waitForText(final View view, final String text) {
		if (!waitFor(new Condition() {
			public boolean holds() {
				// Each round also advances looper time by 20 ms, so layout and delayed posts run.
				frames(20);
				return texts(view).contains(text);
			}
		})) {
			throw new AssertionError("no \"" + text + "\" in " + texts(view));
		}
		return texts(view);
	}

	public static String waitForText(Activity activity, String text) {
		return waitForText(activity.getWindow().getDecorView(), text);
	}

	/** Waits, drawing frames, until the list's first visible row shows the text. */
	public static void waitForFirstRow(final ListView lv, final String text) {
		if (!waitFor(new Condition() {
			public boolean holds() {
				frames(20);
				return texts(lv).startsWith(text);
			}
		})) {
			throw new AssertionError("first row is not \"" + text + "\" in " + texts(lv));
		}
	}

	/** The direct child of the group whose texts start with the text. */
	public static View child(View group, String text) {
		ViewGroup g = (ViewGroup) group;
		for (int i = 0; i < g.getChildCount(); i++) {
			if (texts(g.getChildAt(i)).startsWith(text)) {
				return g.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(g));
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

	/** Taps the visible row of the top screen's list that shows the text. */
	public static void pick(String text) {
		pick((ListView) top().findViewById(android.R.id.list), text);
	}

	/** Taps the visible row of the list that shows the text as a line of its own, else the first that shows it. */
	public static void pick(ListView lv, String text) {
		// Pass 0 wants a TextView showing exactly the text, pass 1 any row containing it; e.g.
		// "Oak" picks a row "Oak" before one "Oak Street".
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < lv.getChildCount(); i++) {
				if (pass == 0 ? shows(lv.getChildAt(i), text) : texts(lv.getChildAt(i)).contains(text)) {
					// Children are only the visible rows, so the adapter position adds the first
					// visible position.
					int position = lv.getFirstVisiblePosition() + i;
					lv.performItemClick(lv.getChildAt(i), position, lv.getAdapter().getItemId(position));
					idle();
					return;
				}
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(lv));
	}

	private static boolean shows(View v, String text) {
		boolean ret = false;
		if (v.getVisibility() == View.VISIBLE) {
			ret = v instanceof TextView && text.equals(((TextView) v).getText().toString());
			for (int i = 0; !ret && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				ret = shows(((ViewGroup) v).getChildAt(i), text);
			}
		}
		return ret;
	}

	/** Picks the spinner's item whose text is the given one. */
	public static void select(Spinner spinner, String text) {
		Adapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (text.equals(item(adapter.getItem(i)))) {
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
			sb.append(i > 0 ? "," : "").append(item(spinner.getAdapter().getItem(i)));
		}
		return sb.toString();
	}

	// an item's text as an ArrayAdapter shows it
	private static String item(Object item) {
		// A null item, or a null toString(), reads as "".
		String ret = item == null ? null : item.toString();
		return ret == null ? "" : ret;
	}

	/**
	 * Clicks the date button of the top screen and picks the day on the CalendarActivity it opens, which starts from
	 * the date text given (null: the one the screen gives).
	 */
	public static void pickDate(int buttonId, String from, int year, int month, int day) {
		top().findViewById(buttonId).performClick();
		if (from != null) {
			// The intent is changed before next() shows it, so CalendarActivity starts from that
			// date.
			app().peekNextStartedActivity().putExtra("date", from);
		}
		// The DatePicker is taken as the first child of the OK button's parent; this depends on
		// that layout.
		Activity calendar = next();
		((DatePicker) ((ViewGroup) calendar.findViewById(android.R.id.button1).getParent()).getChildAt(0)).updateDate(year, month, day);
		((Button) calendar.findViewById(android.R.id.button1)).performClick();
		// The calendar finishes on OK, so it is popped and its result delivered.
		back();
	}

	/** The top screen's options menu as the screen (and its fragments) build it now. */
	public static Menu options() {
		// A new menu each call, built from the screen's current state.
		Menu m = new RoboMenu(top());
		top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** Picks a visible item of the top screen's options menu (after the 500 ms ReportEdit waits before it listens). */
	public static void menu(int id) {
		// 600 ms lets the 500 ms ReportEdit delay pass.
		frames(600);
		MenuItem item = options().findItem(id);
		if (item == null || !item.isVisible()) {
			throw new AssertionError("the menu of " + top() + " shows no item "
					+ RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
		}
		top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** The sliding menu row whose title starts with the text, or null. */
	public static View menuRow(Activity activity, String title) {
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.homeMenu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView t = (TextView) menu.getChildAt(i).findViewById(R.id.row_title);
			// Rows without a row_title are skipped; the title is matched as a prefix.
			if (t != null && menu.getChildAt(i).getVisibility() == View.VISIBLE && t.getText().toString().startsWith(title)) {
				return menu.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps a sliding menu row and returns the screen it starts. */
	public static Activity openMenuRow(Activity activity, String title) {
		menuRow(activity, title).performClick();
		return next();
	}
}
