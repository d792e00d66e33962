/*
 * Shows an indeterminate progress dialog that the user cannot dismiss by touch or the back key.
 * When button text is given, the dialog also has one negative button that reports the
 * construction-time id to the host activity, if that activity implements ProgressDialogListener.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class Progress extends DialogFragment {
	private String title;
	private String message;
	private String buttonText;
	/**
	 * Stays -1 with the no-argument constructor, which also leaves buttonText null, so no button
	 * exists to report it.
	 */
	private int id = -1;

	public Progress() {
	}

	public Progress(String title, String message, String buttonText, int id) {
		this.title = title;
		this.message = message;
		this.buttonText = buttonText;
		this.id = id;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		if (buttonText != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A host that does not implement the listener gets no callback from the
					// button.
					if (getActivity() instanceof ProgressDialogListener)
						((ProgressDialogListener) getActivity()).onCancelProgressDialog(id);
				}
			});
		}
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		return dialog;
	}

	public interface ProgressDialogListener {
		public void onCancelProgressDialog(int id);
	}
}
