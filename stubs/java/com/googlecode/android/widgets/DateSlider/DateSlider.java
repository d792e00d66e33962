// Stand-in for DateSlider (com.googlecode.android.widgets.DateSlider, not served by any registry): a date
// picking Dialog built in code (no layouts): the title shows the chosen time, the subclass supplies the
// pickers, OK (id R.id.dateSliderOkButton) hands a copy of the chosen Calendar to the OnDateSetListener,
// Cancel (R.id.dateSliderCancelButton) only closes.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selriria.R;

import java.util.Calendar;

public abstract class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private final OnDateSetListener onDateSetListener;
	protected final Calendar time;

	public DateSlider(Context context, OnDateSetListener onDateSetListener, Calendar initialTime) {
		super(context);
		this.onDateSetListener = onDateSetListener;
		this.time = (Calendar) initialTime.clone();
	}

	/** The pickers, set to {@link #time}; they call {@link #updateTitle()} when changed. */
	protected abstract View createPickers(Context context);

	/** Copies the pickers' values into {@link #time}. */
	protected abstract void readPickers();

	/** The chosen time as the title shows it. */
	protected abstract String formatTime();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(createPickers(context));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setId(R.id.dateSliderButLayout);
		Button ok = new Button(context);
		ok.setId(R.id.dateSliderOkButton);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readPickers();
				if (onDateSetListener != null) {
					onDateSetListener.onDateSet(DateSlider.this, (Calendar) time.clone());
				}
				dismiss();
			}
		});
		Button cancel = new Button(context);
		cancel.setId(R.id.dateSliderCancelButton);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		buttons.addView(ok, half);
		buttons.addView(cancel, new LinearLayout.LayoutParams(half));
		layout.addView(buttons);

		setContentView(layout);
		updateTitle();
	}

	protected void updateTitle() {
		readPickers();
		setTitle(formatTime());
	}
}
