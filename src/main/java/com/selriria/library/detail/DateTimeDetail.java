/*
 * Extends the date detail to a date and time picked on a DateTimeSlider, storing the value as
 * "M/d/yy HH:mm" text in UTC. The slider's listener writes that text, refreshes the row label and
 * reparses it into the calendar field, so the next slider opens on the chosen moment. Display
 * converts the stored UTC time to the device zone in 12-hour form. A missing value is first
 * replaced with the current time.
 */
package com.selriria.library.detail;

import android.app.Activity;

import com.selriria.library.domain.DetailType;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeDetail extends DateDetail {
    /**
     * Starting point for the slider; null until a value is parsed or editDate creates one for the
     * current moment.
     */
    private Calendar calendar = null;


    public DateTimeDetail(DetailType detailType) {
        super(detailType);
    }

    @Override
    protected void editDate(Activity activity) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        String minInterval_s = detailType.findConstraint("minuteInterval");
        // Slider step in minutes; 15 unless the "minuteInterval" constraint holds an integer.
        int minInterval = 15;
        if (minInterval_s != null) {
            try {
                minInterval = Integer.parseInt(minInterval_s);
            } catch (Exception e) {
                // Do nothing
            }
        }
        DateTimeSlider dts = new DateTimeSlider(activity, mDateSetListener, calendar, minInterval);
        dts.show();
    }

    /**
     * Hides the parent's field of the same name; editDate in this class passes this slider
     * listener.
     */
    private DateSlider.OnDateSetListener mDateSetListener = new DateSlider.OnDateSetListener() {
        public void onDateSet(DateSlider view, Calendar selectedDate) {
            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            value = sdf.format(selectedDate.getTime());
            sdf.setTimeZone(TimeZone.getDefault());
            dateValue.setText(getValueText(null));
            // Reparsing points calendar at the new moment for the next time the slider opens.
            getValue(null);
        }
    };

    @Override
    public boolean getValue(Activity activity) {
        boolean ret = false;
        if (value != null && !value.trim().equals("")) {
            Date date = null;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                date = sdf.parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null) {
                // The calendar uses the device zone but holds the same instant that was parsed
                // from the UTC text.
                calendar = Calendar.getInstance();
                calendar.setTime(date);
                ret = true;
            }
        }
        return ret;
    }

    private void setToNow() {
        calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        value = sdf.format(calendar.getTime());
    }

    @Override
    public String getValueText(Activity activity) {
        if (value == null || value.equals("null")) {
            // Showing an empty detail stores the current time as its value, so merely displaying
            // the row fills it in.
            setToNow();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        String ret;
        try {
            Date date = sdf.parse(value);
            // The parsed UTC instant is shown in the device zone; e.g. a stored 18:30 shows as
            // 1:30 PM in a zone five hours behind UTC.
            sdf = new SimpleDateFormat("M/d/yy h:mm a");
            sdf.setTimeZone(TimeZone.getDefault());
            ret = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }
}
