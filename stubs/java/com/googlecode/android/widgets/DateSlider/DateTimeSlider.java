// Stand-in for DateSlider's DateTimeSlider (not served by any registry): picks a day (DatePicker) and a time
// of day (hour and minute NumberPickers, the minutes in steps of minuteInterval; the initial minute is
// rounded down to a step).
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeSlider extends DateSlider {
	private final int minuteInterval;
	private DatePicker datePicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;

	public DateTimeSlider(Context context, OnDateSetListener onDateSetListener, Calendar initialTime,
			int minuteInterval) {
		super(context, onDateSetListener, initialTime);
		this.minuteInterval = Math.max(1, minuteInterval);
		time.set(Calendar.MINUTE, time.get(Calendar.MINUTE) / this.minuteInterval * this.minuteInterval);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
	}

	@Override
	protected View createPickers(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		datePicker = new DatePicker(context);
		datePicker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						updateTitle();
					}
				});
		layout.addView(datePicker);

		NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateTitle();
			}
		};
		hourPicker = new NumberPicker(context);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setValue(time.get(Calendar.HOUR_OF_DAY));
		hourPicker.setOnValueChangedListener(changed);

		int steps = (59 / minuteInterval) + 1;
		String[] minutes = new String[steps];
		for (int i = 0; i < steps; i++) {
			minutes[i] = String.format("%02d", i * minuteInterval);
		}
		minutePicker = new NumberPicker(context);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(steps - 1);
		minutePicker.setDisplayedValues(minutes);
		minutePicker.setValue(time.get(Calendar.MINUTE) / minuteInterval);
		minutePicker.setOnValueChangedListener(changed);

		LinearLayout timeRow = new LinearLayout(context);
		timeRow.addView(hourPicker);
		TextView colon = new TextView(context);
		colon.setText(":");
		timeRow.addView(colon);
		timeRow.addView(minutePicker);
		layout.addView(timeRow);
		return layout;
	}

	@Override
	protected void readPickers() {
		time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				hourPicker.getValue(), minutePicker.getValue() * minuteInterval, 0);
		time.set(Calendar.MILLISECOND, 0);
	}

	@Override
	protected String formatTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy  HH:mm");
		sdf.setTimeZone(time.getTimeZone());
		return sdf.format(time.getTime());
	}
}
