/*
 * Checks the record-type picker opened from the home screen's type button. Picking a type changes
 * the application's current report type and finishes the picker. The home screen then relabels and
 * recolours its buttons, and New opens the screen that type uses.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.WizardRoot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetReportTypeTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void aPickChangesTheTypeTheHomeScreenAndTheNextReport() {
		Activity home = AppDriver.startApp();
		home.findViewById(R.id.recordType).performClick();
		Activity types = AppDriver.next();
		// The picker lists both seeded types.
		assertEquals("Incidents | Inspections | ", AppDriver.texts(types.findViewById(android.R.id.list)));
		AppDriver.pick("Inspections");

		AppOrderApplication app = (AppOrderApplication) home.getApplication();
		// The pick is stored on the application, not only shown on screen.
		assertEquals("Inspections", app.getReportType().getName());
		assertEquals(true, types.isFinishing());
		// MenuButtons follows the criteria broadcast: label and the type's colour (1E88E5)
		assertEquals("Inspections", ((Button) home.findViewById(R.id.recordType)).getText().toString());
		// The colour is read as ARGB, so the type's colour carries a full ff alpha.
		assertEquals(0xff1e88e5, ((GradientDrawable) home.findViewById(R.id.fo_new_button).getBackground()).getColor()
				.getDefaultColor());
		// Inspections is a wizard
		home.findViewById(R.id.fo_new_button).performClick();
		assertEquals(WizardRoot.class, AppDriver.next().getClass());
	}
}
