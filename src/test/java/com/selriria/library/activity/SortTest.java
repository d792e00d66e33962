/*
 * Checks the sort picker: the home screen's sort button opens a list of sorts. A pick stores its
 * index on the working report type and relabels the button.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void aPickSortsTheListAndRelabelsTheButton() {
		Activity home = AppDriver.startApp();
		Button sort = (Button) home.findViewById(R.id.sort);
		// Nearby is the default sort.
		assertEquals("Nearby", sort.getText().toString());
		sort.performClick();
		Activity sorts = AppDriver.next();
		assertEquals("Nearby | Newest | Oldest | Name Asc | Name Desc | ", AppDriver.texts(sorts.findViewById(android.R.id.list)));
		AppDriver.pick("Newest");

		WorkingReportType wrt = ((AppOrderApplication) home.getApplication()).getWorkingReportType();
		// The stored sort is the index of the pick in the list shown: Newest is at 1.
		assertEquals(1, wrt.getSort());
		assertEquals("Newest", sort.getText().toString());
	}
}
