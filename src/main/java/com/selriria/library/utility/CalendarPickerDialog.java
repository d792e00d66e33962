/*
 * An AlertDialog subclass whose protected constructor sets the content view to the calendar_picker
 * layout.
 */
package com.selriria.library.utility;

import android.app.AlertDialog;
import android.content.Context;

import com.selriria.R;

public class CalendarPickerDialog extends AlertDialog {

	protected CalendarPickerDialog(Context context) {
		super(context);
		setContentView(R.layout.calendar_picker);
	}

}
