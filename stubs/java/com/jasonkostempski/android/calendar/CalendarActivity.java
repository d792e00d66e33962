// Stand-in for the calendar library's CalendarActivity (com.jasonkostempski.android.calendar, not served by
// any registry): an Activity built in code, a DatePicker set to the device's day of the Intent's "date" extra
// ("yyyy-MM-dd HH:mm:ss" in UTC, as the app writes it; today if absent) and an OK button (id android.R.id.button1) that returns
// RESULT_OK with the picked device day in the "date" extra, same format, the device's time of day kept. Back cancels.
package com.jasonkostempski.android.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarActivity extends Activity {
	private static final String TAG = CalendarActivity.class.toString();
	private static final String DATE = "date";

	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Calendar calendar = Calendar.getInstance();
	private DatePicker datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = getIntent().getStringExtra(DATE);
		if (date != null) {
			try {
				calendar.setTime(sdf.parse(date));
			} catch (ParseException e) {
				Log.e(TAG, "Bad date " + date);
			}
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(this);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		layout.addView(datePicker);
		Button ok = new Button(this);
		ok.setId(android.R.id.button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				Intent data = new Intent();
				data.putExtra(DATE, sdf.format(calendar.getTime()));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
