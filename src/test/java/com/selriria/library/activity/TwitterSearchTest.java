/*
 * Robolectric tests of TwitterSearch, started directly with an intent that carries the search
 * words and, in the search helper, a title. The helper waits until the spinner is gone before
 * returning the activity. One test instead joins the fragment's background threads to catch the
 * moment between the search ending and the UI thread taking its results, checking that the
 * ListView and its adapter agree on the count there.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.fragment.TwitterFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterSearchTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/** TwitterSearch as a menu configuration would start it (no screen in the tree does), once the search is done. */
	private Activity search(String words) {
		AppDriver.startApp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterSearch.class);
		intent.putExtra(TwitterSearch.SEARCH, words);
		intent.putExtra(TwitterSearch.TITLE, "Riverton tweets");
		final Activity twitter = AppDriver.launch(intent);
		// The spinner going GONE marks the end of the search; without this wait the list could
		// still be empty.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return twitter.findViewById(R.id.spinner).getVisibility() == View.GONE;
			}
		}));
		return twitter;
	}

	@Test
	public void tweetsForTheSearchAreListed() {
		Activity twitter = search("hydrant");
		ListView list = (ListView) twitter.findViewById(android.R.id.list);
		// The backend holds three tweets matching hydrant; each row shows the author, then the
		// text.
		assertEquals(3, list.getAdapter().getCount());
		String texts = AppDriver.texts(list);
		assertTrue(texts, texts.startsWith("Alex Morgan | Note on Leaking hydrant: A crew will be on site tomorrow morning. | "));
		assertTrue(texts, texts.contains("Pat Rivera | Incident: Leaking hydrant (open) at 130 Water St, Riverton, OR 97201 | "));
		assertEquals(View.GONE, twitter.findViewById(R.id.emptyList).getVisibility());
	}

	@Test
	public void theListAndItsAdapterCountTheSameTweets() throws Exception {
		AppDriver.startApp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterSearch.class);
		intent.putExtra(TwitterSearch.SEARCH, "hydrant");
		Activity twitter = AppDriver.launch(intent);
		// the search's thread ends; what it found is not yet taken on the UI thread
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(TwitterFragment.class.getName() + "$")) {
				t.join();
			}
		}
		ListView list = (ListView) twitter.findViewById(android.R.id.list);
		// The adapter may already hold results here; its count must still match the ListView's,
		// since a ListView whose adapter changed without notification fails when it is laid out.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// idle runs the posted UI work, after which all three results are in.
		AppDriver.idle();
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void searchWithoutTweetsSaysSo() {
		Activity twitter = search("zeppelin");
		assertEquals(0, ((ListView) twitter.findViewById(android.R.id.list)).getAdapter().getCount());
		// With no results the emptyList view shows instead of rows.
		assertEquals(View.VISIBLE, twitter.findViewById(R.id.emptyList).getVisibility());
		assertEquals("No recent tweets. | ", AppDriver.texts(twitter.findViewById(R.id.emptyList)));
	}
}
