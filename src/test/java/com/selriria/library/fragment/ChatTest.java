/*
 * Drives the chat screen hosted by ChatHost through AppDriver against the backend. Each test logs
 * in or starts the app, launches the host and waits until the message list shows the expected
 * rows, then sends, refreshes or takes the server away. The messages helper turns the list into
 * one line per row, so assertions compare whole conversations as strings. reloadInBackground
 * replaces the AsyncTask executor so that a refresh's background step runs at once while its
 * result on the UI thread stays pending.
 */
package com.selriria.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * The rule supplies the backend for each test, and a test can call stop() and restart() on it
	 * partway through to make server calls fail and then succeed again.
	 */
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/**
	 * Waits until the adapter reports exactly count rows, then builds each row with getView. A row
	 * is written as '> text' when its container's gravity has the RIGHT bits and as '< text'
	 * otherwise, one row per line. For example, a right-aligned 'A' followed by a left-aligned 'B'
	 * gives '> A\n< B\n'.
	 */
	private static String messages(final ListView list, final int count) {
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == count;
			}
		});
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			View row = list.getAdapter().getView(i, null, list);
			int gravity = ((LinearLayout) row.findViewById(R.id.singleMessageContainer)).getGravity();
			// Gravity is tested with a mask, so vertical or other flags combined with RIGHT do not
			// change which side is reported.
			sb.append((gravity & Gravity.RIGHT) == Gravity.RIGHT ? "> " : "< ");
			sb.append(((android.widget.TextView) row.findViewById(R.id.singleMessage)).getText()).append("\n");
		}
		return sb.toString();
	}

	// a note another user adds to report 521 from elsewhere
	private static void noteFromAlex(String note) throws Exception {
		// Posts a completed task of type 3 on report 521 as user 1 straight to the server, not
		// through the chat screen, so the screen only sees it after a reload. The note is put into
		// the XML exactly as given.
		Server.post("task/xmlAdd", ("<Task><reportId>521</reportId><taskTypeId>3</taskTypeId><userId>1</userId><completed>true</completed>"
				+ "<note>" + note + "</note></Task>").getBytes("UTF-8"));
	}

	@Test
	public void showsTheMessagesSendsANoteAndRefreshes() throws Exception {
		AppDriver.logIn("pat", "pat123");
		Activity host = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ChatHost.class));
		ListView list = (ListView) host.findViewById(R.id.listView1);
		// These are the three seed messages of report 521 in list order. Right-aligned rows ('>')
		// are the logged-in user's own, as the note sent below shows.
		assertEquals("> Painted over.\n< Bring the hydrant wrench.\n< A crew will be on site tomorrow morning.\n", messages(list, 3));

		((EditText) host.findViewById(R.id.chatText)).setText("Valve replaced.");
		// The send goes to the server and then adds the note to the list. Waiting for 4 rows in
		// messages covers that round trip.
		host.findViewById(R.id.buttonSend).performClick();
		assertEquals("> Painted over.\n< Bring the hydrant wrench.\n< A crew will be on site tomorrow morning.\n"
				+ "> Valve replaced.\n", messages(list, 4));
		// A successful send clears the text box. aNoteThatCannotBeSentStaysInTheBox covers the
		// failing case.
		assertEquals("", ((EditText) host.findViewById(R.id.chatText)).getText().toString());
		// The server's activity list for report 521 must now hold the note as a 'Note' entry with
		// a date, credited to the logged-in user's real name.
		String note = Server.get("report/getXmlActivities?reportId=521");
		assertTrue(note, note.contains("<name>Note</name><date>"));
		assertTrue(note, note.contains("<note>Valve replaced.</note><user>Pat Rivera</user>"));

		noteFromAlex("Thanks Pat.");
		// A note posted elsewhere reaches the list only when the refresh menu item reloads the
		// messages from the server.
		AppDriver.menu(R.id.refresh);
		assertTrue(messages(list, 5).endsWith("> Valve replaced.\n< Thanks Pat.\n"));
	}

	/** Refresh picked, the reload's background part done, its result not yet taken on the UI thread. */
	private static void reloadInBackground(Activity host) {
		// Each AsyncTask handed to this executor runs its background step inline on the calling
		// thread.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		// Selects refresh by calling onMenuItemSelected directly with the item from
		// AppDriver.options(), so the reload is started inside this call.
		host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, AppDriver.options().findItem(R.id.refresh));
	}

	@Test
	public void theListCountsTheNewMessagesOnceItIsTold() throws Exception {
		AppDriver.logIn("pat", "pat123");
		Activity host = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ChatHost.class));
		ListView list = (ListView) host.findViewById(R.id.listView1);
		messages(list, 3);
		noteFromAlex("Thanks Pat.");
		reloadInBackground(host);
		// At this point only the background half has run. The adapter's count must still equal the
		// ListView's own count, which shows the background step has not changed the list's data
		// without the list being told.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// Waiting lets the queued result be applied, after which the fourth row is the note posted
		// from elsewhere.
		assertTrue(messages(list, 4).endsWith("< Thanks Pat.\n"));
	}

	@Test
	public void leavingBeforeTheReloadEndsIsNoCrash() {
		AppDriver.logIn("pat", "pat123");
		Activity host = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ChatHost.class));
		messages((ListView) host.findViewById(R.id.listView1), 3);
		reloadInBackground(host);
		// Pauses, stops and destroys the screen while the reload's result is still queued. Idling
		// then delivers that result to a destroyed screen, and the test passes only if nothing is
		// thrown.
		AppDriver.controller(host).pause().stop().destroy();
		AppDriver.idle();
	}

	@Test
	public void aNoteThatCannotBeSentStaysInTheBox() {
		AppDriver.logIn("pat", "pat123");
		final Activity host = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ChatHost.class));
		messages((ListView) host.findViewById(R.id.listView1), 3);
		// With the server gone the send must fail. The spinner going back to GONE marks the end of
		// the attempt.
		backend.stop();
		((EditText) host.findViewById(R.id.chatText)).setText("Valve replaced.");
		host.findViewById(R.id.buttonSend).performClick();
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return host.findViewById(R.id.spinner).getVisibility() == View.GONE;
			}
		}));
		// A failed send keeps the typed text, so the user can send it again.
		assertEquals("Valve replaced.", ((EditText) host.findViewById(R.id.chatText)).getText().toString());
	}

	@Test
	public void aLoadWithoutTheServerIsRetriedOnRefresh() throws Exception {
		AppDriver.logIn("pat", "pat123");
		// Stopping the backend before launch makes the first load fail. The spinner hiding shows
		// that the failed load has finished.
		backend.stop();
		final Activity host = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ChatHost.class));
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return host.findViewById(R.id.spinner).getVisibility() == View.GONE;
			}
		}));
		// After restart, the refresh item loads the seed messages, so a failed first load leaves
		// the screen able to try again.
		backend.restart();
		AppDriver.menu(R.id.refresh);
		assertEquals("> Painted over.\n< Bring the hydrant wrench.\n< A crew will be on site tomorrow morning.\n",
				messages((ListView) host.findViewById(R.id.listView1), 3));
	}

	@Test
	public void withoutMessagesNothingCanBeSent() {
		// Starts the app as AppDriver.startApp's user, whose chat has no messages. The empty
		// view's text is compared after the ' | ' separators that AppDriver.texts puts between
		// texts are removed.
		AppDriver.startApp();
		Activity host = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ChatHost.class));
		final View empty = host.findViewById(R.id.empty);
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return empty.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("No messages yet.", AppDriver.texts(empty).replace(" | ", ""));
		// With no messages the whole send form is hidden, so the send button is not shown either.
		assertEquals(View.GONE, host.findViewById(R.id.form).getVisibility());
		assertFalse(host.findViewById(R.id.buttonSend).isShown());
	}
}
