/*
 * Edits a date detail through a row with a calendar button that opens a date picker. The picked
 * day is stored as a midnight-UTC instant formatted with the shared Utilities.SDF format. The
 * year, month and day fields mirror the value, so the picker opens on it. getValue parses the
 * stored text back into those fields, and getValueText reformats it as M/d/yy in UTC for display.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.utility.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateDetail extends DetailTypeWrapper {
    /**
     * Set to today's date by the constructor, so the picker opens on today until a value is
     * loaded; the month is zero-based, as in Calendar.
     */
    protected int mYear;
    protected int mMonth;
    protected int mDay;
    /**
     * Label of the most recently built row; the picker listener writes to it directly, so
     * getRowWithName must run before a date can be picked.
     */
    protected TextView dateValue;

    public DateDetail(DetailType detailType) {
        super(detailType);
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public ViewGroup getRowWithName(final Activity activity) {
        ViewGroup ret = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
        // Required details show a marker view in the row.
        if (isRequired()) ret.findViewById(R.id.required).setVisibility(View.VISIBLE);
        ((TextView) ret.findViewById(R.id.name)).setText(getDetailType().getName());
        dateValue = ((TextView) ret.findViewById(R.id.value));
        dateValue.setText(getValueText(activity));
        ImageButton ib = (ImageButton) ret.findViewById(R.id.button);
        ib.setImageResource(android.R.drawable.ic_menu_day);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editDate(activity);
            }
        });
        return ret;
    }

    protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            // Clearing the UTC calendar before setting the day zeroes the time fields, so the
            // stored instant is midnight UTC of the picked day rather than carrying a time of day.
            Calendar date = new GregorianCalendar(TimeZone.getTimeZone("Etc/UTC"));
            date.clear();
            date.set(mYear, mMonth, mDay);
            value = Utilities.SDF.format(date.getTime());
            // Passes null because getValueText here does not use its activity.
            dateValue.setText(getValueText(null));
        }
    };

    protected void editDate(Activity activity) {
        new DatePickerDialog(activity, mDateSetListener, mYear, mMonth, mDay).show();
    }

    @Override
    public boolean getValue(Activity activity) {
        boolean ret = false;
        if (value != null && !value.trim().equals("")) {
            Date date = null;
            try {
                // A value that fails to parse prints a stack trace, leaves the fields unchanged
                // and makes the method return false.
                date = Utilities.SDF.parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null) {
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Etc/UTC"));
                calendar.setTime(date);
                mYear = calendar.get(Calendar.YEAR);
                mMonth = calendar.get(Calendar.MONTH);
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Empty because the listener writes value as soon as a date is picked, so there is nothing
     * left to read from the row.
     */
    @Override
    public void setValue(Activity activity) {
    }

    @Override
    public String getValueText(Activity activity) {
        String ret;

        if (value == null || value.equals("null")) {
            ret = "";
        } else {
            // Short display form: month and day without leading zeros and a two-digit year,
            // formatted in UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy");
            sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            try {
                Date date = Utilities.SDF.parse(value);
                ret = sdf.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                ret = "";
            }

        }
        return ret;
    }

}
