/*
 * Shows a message dialog with Cancel and Stop buttons. Neither button has a listener, so each one
 * only dismisses the dialog. The empty constructor leaves the message null, and it is the one the
 * fragment framework calls on recreation.
 */
package com.selriria.library.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertCancelStop extends DialogFragment {
	private String message;

	public AlertCancelStop() {
	}

	public AlertCancelStop(String message) {
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Stop", null);
		return builder.create();
	}
}
