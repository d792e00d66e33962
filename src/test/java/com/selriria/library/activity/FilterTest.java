/*
 * Checks the list scope filter on the home screen and the placeholder Filter2 screen. For an
 * administrator the filter button opens a list of three scopes, and picking one sets the working
 * report type's scope, drops its cached reports and relabels the button.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void anAdministratorPicksTheScopeOfTheList() {
		Activity home = AppDriver.logIn("admin", "admin");
		// The button shows for the admin login and starts on "My Open".
		Button filter = (Button) home.findViewById(R.id.filter);
		assertEquals(View.VISIBLE, filter.getVisibility());
		assertEquals("My Open", filter.getText().toString());
		filter.performClick();
		Activity scopes = AppDriver.next();
		assertEquals("My Open | All Open | All | ", AppDriver.texts(scopes.findViewById(android.R.id.list)));
		AppDriver.pick("All");

		WorkingReportType wrt = ((AppOrderApplication) home.getApplication()).getWorkingReportType();
		// "All" is the third entry, so index 2 is stored, and the cached report list is cleared.
		assertEquals(2, wrt.getScope());
		assertNull(wrt.getReports());
		assertEquals("All", filter.getText().toString());
	}

	@Test
	public void filter2IsComingSoon() {
		Activity home = AppDriver.startApp();
		// what the sliding menu starts when R.string.filter is "true"
		Activity filter2 = AppDriver.launch(new Intent(home, Filter2.class));
		// The screen holds only a coming-soon text while its title shows the current scope.
		assertEquals("Coming soon. | ", AppDriver.texts(filter2.findViewById(android.R.id.content)));
		assertEquals("My Open", ((SherlockFragmentActivity) filter2).getSupportActionBar().getTitle());
	}
}
