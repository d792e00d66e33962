/*
 * Robolectric tests for the date, date-time and time details of a new report form. Each test opens
 * the row's picker, sets it, confirms it and checks the row text and the detail in the report XML.
 * Before and After set the process-wide default time zone to Europe/Berlin and restore it
 * afterwards. openPicker returns the dialog the row's button opened, and find collects a dialog's
 * widgets in layout order.
 */
package com.selriria.library.detail;

import static com.selriria.library.AppDriver.startApp;
import static com.selriria.library.Form.reportXml;
import static com.selriria.library.Form.row;
import static com.selriria.library.Form.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The date, date-time (DateSlider) and time details, each set through its picker from the form's row.
 */
@RunWith(RobolectricTestRunner.class)
public class DateDetailTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	/**
	 * The machine's default zone is saved here; TimeZone.setDefault is process-wide, so without
	 * restore() Berlin would carry into later tests.
	 */
	private TimeZone zone;

	// a user east of UTC: a day's local midnight is the day before in UTC
	@Before
	public void berlin() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
	}

	private static Dialog openPicker(Activity form, String name) {
		row(form, name).findViewById(R.id.button).performClick();
		// Idling first lets the dialog opened by the click show before getLatestDialog reads it.
		AppDriver.idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first search that adds matching views in layout order and does not descend into a
	 * DatePicker. For the slider, found is therefore DatePicker, hour picker, minute picker,
	 * without the DatePicker's own NumberPickers.
	 */
	private static void find(View v, Class<?> c, List<View> found) {
		if (c.isInstance(v)) {
			found.add(v);
		} else if (v instanceof ViewGroup && !(v instanceof DatePicker)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), c, found);
			}
		}
	}

	@Test
	public void dateIsShownAndStored() {
		Activity form = Form.newReport(startApp());
		// and a user at UTC+13, whose noon is the day before in UTC
		for (String id : new String[] { "Europe/Berlin", "Etc/GMT-13" }) {
			// Both zones run in turn on the same form, and the expected text and XML are identical
			// in each.
			TimeZone.setDefault(TimeZone.getTimeZone(id));
			DatePickerDialog picker = (DatePickerDialog) openPicker(form, "Date noticed");
			// Months are zero-based here, so 10 is November and the row reads 11/3/26.
			picker.updateDate(2026, 10, 3);
			picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			AppDriver.idle();

			assertEquals(id, "11/3/26", value(form, "Date noticed"));
			// The date is stored as midnight of the picked day, so neither zone moves it to
			// another day.
			assertTrue(reportXml().contains("<Detail detailType=\"107\"><![CDATA[2026-11-03 00:00:00]]></Detail>"));
		}
	}

	@Test
	public void dateTimeIsPickedOnTheDateSlider() {
		Activity form = Form.newReport(startApp());
		DateTimeSlider slider = (DateTimeSlider) openPicker(form, "Follow-up");
		List<View> found = new ArrayList<View>();
		// The DatePicker is index 0, then the hour and minute NumberPickers; month 11 is December,
		// hour 14, and minute index 2 is 30.
		find(slider.getWindow().getDecorView(), DatePicker.class, found);
		find(slider.getWindow().getDecorView(), NumberPicker.class, found);
		((DatePicker) found.get(0)).updateDate(2026, 11, 24);
		((NumberPicker) found.get(1)).setValue(14);
		// minutes in steps of the detail's minuteInterval, 15: 00, 15, 30, 45
		assertEquals("45", ((NumberPicker) found.get(2)).getDisplayedValues()[3]);
		((NumberPicker) found.get(2)).setValue(2);
		// Only the OK button writes the slider's value into the detail.
		slider.findViewById(R.id.dateSliderOkButton).performClick();
		AppDriver.idle();

		// Berlin is UTC+1 in December, so 2:30 PM shown becomes 13:30 in the stored value below.
		assertEquals("12/24/26 2:30 PM", value(form, "Follow-up"));
		// stored in UTC
		assertTrue(reportXml().contains("<Detail detailType=\"115\"><![CDATA[12/24/26 13:30]]></Detail>"));
	}

	@Test
	public void timeIsShownAndStored() {
		Activity form = Form.newReport(startApp());
		TimePickerDialog picker = (TimePickerDialog) openPicker(form, "Time noticed");
		// 9:05 is shown and stored without a leading zero on the hour and without zone conversion.
		picker.updateTime(9, 5);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();

		assertEquals("9:05", value(form, "Time noticed"));
		assertTrue(reportXml().contains("<Detail detailType=\"116\"><![CDATA[9:05]]></Detail>"));
	}
}
