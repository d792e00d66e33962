/*
 * Exercises the punch clock screen opened by the home screen's Punch button. It covers a plain
 * user punching their own status, job and task, and a supervisor ("admin") punching users checked
 * in a list or read from a barcode scan. It also covers the job-to-task filtering, the job and
 * task required settings, and the Select All / Clear All button. Each punch is checked by its
 * toast, the screen finishing, and the backend's user record read with user(id). The scan tests
 * register a fake scanner activity with the shadow package manager before logging in. They then
 * deliver the scan result between pause and resume, the way a result returns from another
 * activity.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Server;
import com.selriria.library.fragment.interfaces.UsersProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PunchClockTest {
	/**
	 * The scan tab starts this intent action, and the fake scanner registered in
	 * supervisorsPunchClock answers it.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/**
	 * Returns the backend's user element with this id as XML text, so assertions can look for the
	 * statusId, jobId and taskId a punch wrote.
	 */
	private static String user(String id) {
		return Server.element(Server.users(), "user", id);
	}

	@Test
	public void aUserPunchesThemself() {
		Activity home = AppDriver.startApp();
		String me = ((AppOrderApplication) home.getApplication()).getStartupData().getUser();
		home.findViewById(R.id.fo_punch_button).performClick();
		Activity punch = AppDriver.next();
		// A plain user gets no List/Scan tabs, only standard navigation.
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, ((SherlockFragmentActivity) punch).getSupportActionBar().getNavigationMode());
		// Statuses are listed in the backend's order, not alphabetically.
		assertEquals("Off the clock,On the clock,On break,Travelling", AppDriver.items((Spinner) punch.findViewById(R.id.statuses)));
		AppDriver.select((Spinner) punch.findViewById(R.id.statuses), "On the clock");
		AppDriver.select((Spinner) punch.findViewById(R.id.jobs), "North Pump Station");
		AppDriver.select((Spinner) punch.findViewById(R.id.tasks), "Inspect valves");
		punch.findViewById(R.id.punchButton).performClick();

		AppDriver.toast("Punch received.");
		assertTrue(punch.isFinishing());
		String user = user(me);
		// On the clock was stored as status 2, North Pump Station as job 501, and Inspect valves
		// as task 511.
		assertTrue(user, user.contains("<statusId>2</statusId><jobId>501</jobId><taskId>511</taskId>"));
	}

	@Test
	public void aSupervisorPunchesTheUsersPickedFromTheList() {
		Activity home = AppDriver.logIn("admin", "admin");
		home.findViewById(R.id.fo_punch_button).performClick();
		Activity punch = AppDriver.next();
		ActionBar actionBar = ((SherlockFragmentActivity) punch).getSupportActionBar();
		// A supervisor gets a List tab, selected first, and a Scan tab at index 1.
		assertEquals("List", String.valueOf(actionBar.getSelectedTab().getText()));
		assertEquals("Scan", String.valueOf(actionBar.getTabAt(1).getText()));
		final ViewGroup users = (ViewGroup) punch.findViewById(R.id.users);
		// The user rows load after the screen opens, so the test waits for all three before
		// reading them.
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return users.getChildCount() == 3;
			}
		});
		// Each row shows the name and status, and the job and task only while that user has them.
		assertEquals("Alex Morgan | Off the clock | Pat Rivera | On the clock | North Pump Station | Inspect valves | "
				+ "Night Crew | Off the clock | ", AppDriver.texts(users));
		((CheckBox) users.getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
		((CheckBox) users.getChildAt(2).findViewById(R.id.checkbox)).setChecked(true);
		// Only the second and third rows were checked above, so Alex Morgan must keep his status.
		AppDriver.select((Spinner) punch.findViewById(R.id.statuses), "On break");
		AppDriver.select((Spinner) punch.findViewById(R.id.jobs), "Hilltop Reservoir");
		punch.findViewById(R.id.punchButton).performClick();

		AppDriver.toast("Punch received.");
		// The rows update in place; Pat Rivera's old task is gone because the punch picked none.
		assertEquals("Alex Morgan | Off the clock | Pat Rivera | On break | Hilltop Reservoir | "
				+ "Night Crew | On break | Hilltop Reservoir | ", AppDriver.texts(users));
		// User 2 keeps the fields after jobId, such as email, while user 3's record now ends at
		// jobId with no taskId.
		assertTrue(user("2"), user("2").contains("<statusId>3</statusId><jobId>502</jobId><email>"));
		assertTrue(user("3"), user("3").endsWith("<statusId>3</statusId><jobId>502</jobId>"));
		// The unchecked user still has status 1.
		assertTrue(user("1"), user("1").contains("<statusId>1</statusId>"));
	}

	@Test
	public void tasksFollowTheJobWhenTheAppSaysSo() {
		Activity home = AppDriver.startApp();
		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// With tasks following the job, the task spinner offers only the tasks of the chosen job.
		app.getStartupData().setPunchClockTaskFromJob(true);
		home.findViewById(R.id.fo_punch_button).performClick();
		Activity punch = AppDriver.next();
		Spinner jobs = (Spinner) punch.findViewById(R.id.jobs);
		Spinner tasks = (Spinner) punch.findViewById(R.id.tasks);
		// The leading empty entry means no job is chosen.
		assertEquals(",Central Office,Hilltop Reservoir,North Pump Station", AppDriver.items(jobs));
		AppDriver.select(jobs, "North Pump Station");
		assertEquals(",Clean intake screens,Inspect valves", AppDriver.items(tasks));
		AppDriver.select(jobs, "Hilltop Reservoir");
		assertEquals(",Check water level", AppDriver.items(tasks));
		// no task is required: the punch goes without one
		punch.findViewById(R.id.punchButton).performClick();
		AppDriver.toast("Punch received.");
		// The punch stored Hilltop Reservoir as job 502, and the record ends there because no task
		// was picked.
		assertTrue(user(app.getStartupData().getUser()).endsWith("<jobId>502</jobId>"));

		punch.finish();
		// With job and task required, the empty choice disappears from both spinners, as the next
		// asserts show.
		app.getStartupData().setPunchClockJobRequired(true);
		app.getStartupData().setPunchClockTaskRequired(true);
		home.findViewById(R.id.fo_punch_button).performClick();
		punch = AppDriver.next();
		assertEquals("Central Office,Hilltop Reservoir,North Pump Station", AppDriver.items((Spinner) punch.findViewById(R.id.jobs)));
		// the job punched last is picked
		assertEquals("Check water level", AppDriver.items((Spinner) punch.findViewById(R.id.tasks)));
	}

	@Test
	public void withoutTheTaskFromJobSettingAllTasksAreOffered() {
		Activity home = AppDriver.startApp();
		((AppOrderApplication) home.getApplication()).getStartupData().setPunchClockTaskFromJob(null);
		home.findViewById(R.id.fo_punch_button).performClick();
		Activity punch = AppDriver.next();
		// A null setting, not only false, offers every task, sorted, after the empty entry.
		assertEquals(",Check water level,Clean intake screens,File work orders,Inspect valves",
				AppDriver.items((Spinner) punch.findViewById(R.id.tasks)));
	}

	@Test
	public void aPunchIsReceivedAfterTheScreenWasPausedTwice() {
		Activity home = AppDriver.startApp();
		home.findViewById(R.id.fo_punch_button).performClick();
		Activity punch = AppDriver.next();
		punch.findViewById(R.id.punchButton).performClick();
		// Two pause/resume rounds while the punch is in flight; the toast and the finish must
		// still happen afterwards.
		for (int i = 0; i < 2; i++) {
			AppDriver.controller(punch).pause();
			AppDriver.controller(punch).resume();
		}
		AppDriver.toast("Punch received.");
		assertTrue(punch.isFinishing());
	}

	@Test
	public void theListSelectsAllOrNobody() {
		Activity home = AppDriver.logIn("admin", "admin");
		home.findViewById(R.id.fo_punch_button).performClick();
		Activity punch = AppDriver.next();
		final ViewGroup users = (ViewGroup) punch.findViewById(R.id.users);
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return users.getChildCount() == 3;
			}
		});
		// The same button toggles between checking every row and clearing them, and its label says
		// what the next click will do.
		Button all = (Button) punch.findViewById(R.id.button2);
		all.performClick();
		assertEquals("Clear All", all.getText().toString());
		for (int i = 0; i < 3; i++) {
			assertTrue(((CheckBox) users.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
		}
		all.performClick();
		assertEquals("Select All", all.getText().toString());
		punch.findViewById(R.id.punchButton).performClick();
		// With nobody checked, the punch is refused with a toast and nothing is queued for upload.
		assertEquals("No users selected.", ShadowToast.getTextOfLatestToast());
		assertTrue(((AppOrderApplication) punch.getApplication()).getUploads().getUploads().isEmpty());
	}

	/** Admin's punch clock on the Scan tab, with a barcode scanner app installed; returns the scan it started. */
	private static ShadowActivity.IntentForResult scanTab(final Activity punch) {
		// Waits until the screen has its user list, then selects the Scan tab; idle lets the tab
		// start its scan before the started intent is read, which is null if none was started.
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return ((UsersProvider) punch).getUsers() != null;
			}
		});
		((SherlockFragmentActivity) punch).getSupportActionBar().getTabAt(1).select();
		AppDriver.idle();
		return shadowOf(punch).getNextStartedActivityForResult();
	}

	private static Activity supervisorsPunchClock() {
		// Registers a CaptureActivity with a default-category SCAN filter, so a SCAN intent
		// resolves to an installed activity in the shadow package manager.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter(SCAN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);
		Activity home = AppDriver.logIn("admin", "admin");
		home.findViewById(R.id.fo_punch_button).performClick();
		return AppDriver.next();
	}

	@Test
	public void aSupervisorPunchesAUserByTheirQrCode() {
		Activity punch = supervisorsPunchClock();
		ShadowActivity.IntentForResult scan = scanTab(punch);
		assertEquals(SCAN, scan.intent.getAction());
		assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
		// The result is delivered between pause and resume, as when the scanner activity returns.
		AppDriver.controller(punch).pause();
		shadowOf(punch).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2"));
		AppDriver.controller(punch).resume();
		AppDriver.idle();
		// The scanned value 2 selects Pat Rivera, whose current status, job and task are shown.
		assertEquals("Pat Rivera | On the clock | North Pump Station | Inspect valves | ",
				AppDriver.texts(punch.findViewById(R.id.user)));
		// The status spinner is not preset to the user's status, while the job and task are
		// prefilled from the user's record.
		assertEquals("Off the clock", String.valueOf(((Spinner) punch.findViewById(R.id.statuses)).getSelectedItem()));
		assertEquals("North Pump Station", String.valueOf(((Spinner) punch.findViewById(R.id.jobs)).getSelectedItem()));
		assertEquals("Inspect valves", String.valueOf(((Spinner) punch.findViewById(R.id.tasks)).getSelectedItem()));
		punch.findViewById(R.id.punchButton).performClick();

		AppDriver.toast("Punch received.");
		// Off the clock is stored as status 1, and the prefilled job 501 and task 511 go with it.
		assertTrue(user("2"), user("2").contains("<statusId>1</statusId><jobId>501</jobId><taskId>511</taskId>"));
		// After a punch, another scan is started for the next user.
		assertEquals(SCAN, shadowOf(punch).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aScanWithoutAResultPunchesNobody() {
		Activity punch = supervisorsPunchClock();
		ShadowActivity.IntentForResult scan = scanTab(punch);
		AppDriver.controller(punch).pause();
		// A cancelled scan delivers no data intent.
		shadowOf(punch).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		AppDriver.controller(punch).resume();
		AppDriver.idle();
		assertEquals("No result from scan.", ShadowToast.getTextOfLatestToast());
		// The punch button hides and button2 becomes a Scan button, so the supervisor has to start
		// the next scan by hand.
		assertEquals(View.GONE, punch.findViewById(R.id.punchButton).getVisibility());
		assertEquals("Scan", ((Button) punch.findViewById(R.id.button2)).getText().toString());
		ShadowActivity.IntentForResult started;
		// Drains every activity started for a result and checks that none of them is a new scan.
		while ((started = shadowOf(punch).getNextStartedActivityForResult()) != null) {
			assertNotEquals(SCAN, started.intent.getAction());
		}
	}
}
