/*
 * Shows a time value in an editable row whose button opens a TimePickerDialog. The picked time is
 * written straight into `value` as hours and two-digit minutes, and the row's text is refreshed.
 * getValue parses that string back into mHour and mMinute, while setValue does nothing because the
 * listener has already stored the value.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selriria.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.Calendar;

public class TimeDetail extends DetailTypeWrapper {
	public TimeDetail(DetailType detailType) {
		super(detailType);
	}

	/**
	 * The hour is not padded and the minute is zero-padded: 9 and 5 give "9:05", and 14 and 30
	 * give "14:30".
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			value = String.format("%d:%02d", mHour, mMinute);
			timeValue.setText(getValueText(null));
		}
	};
	private TextView timeValue;
	public ViewGroup getRowWithName(final Activity activity) {
		ViewGroup ret;
		ret = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
		TextView tv;
		tv = (TextView)ret.findViewById(R.id.name);
		tv.setText(getDetailType().getName());		
		timeValue = (TextView)ret.findViewById(R.id.value);
		timeValue.setText(getValueText(activity));
		ImageButton ib = (ImageButton)ret.findViewById(R.id.button);
		ib.setImageResource(android.R.drawable.ic_menu_day);
		ib.setOnClickListener(new View.OnClickListener() {
			// The dialog always opens at the current clock time rather than the stored value, and
			// the false argument selects 12-hour display.
			public void onClick(View v) {			
				Calendar c = Calendar.getInstance();
				mHour = c.get(Calendar.HOUR_OF_DAY);
				mMinute = c.get(Calendar.MINUTE);
				new TimePickerDialog(activity, 
						mTimeSetListener, mHour, mMinute, false).show();
			}	
		});
		return ret;
	}
	private int mHour;
	private int mMinute;
	/**
	 * Needs exactly one colon. A part that fails to parse becomes 0 but the result is still true,
	 * so "7:x" gives hour 7, minute 0 and true.
	 */
	public boolean getValue(Activity activity) {
		boolean ret = false;
		if (value != null) {
			String[] s = value.split(":");
			if (s.length == 2) {
				mHour = 0;
				mMinute = 0;
				try {
					mHour = Integer.parseInt(s[0].trim());
				} 
				catch (Exception e) {
				}
				try {
					mMinute = Integer.parseInt(s[1].trim());
				} 
				catch (Exception e) {
				}
				ret = true;
			}
		}
		return ret;
	}
	/**
	 * Left empty because onTimeSet already stores the value.
	 */
	public void setValue(Activity activity) {
	}
}
