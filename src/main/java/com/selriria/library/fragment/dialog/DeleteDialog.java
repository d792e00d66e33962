/*
 * Asks the user to confirm deleting a record. Only the Delete button acts: it calls
 * onDeleteDialogDelete on the listener. That listener is the one given to the constructor or, if
 * none was given, the hosting activity. Cancel only dismisses the dialog.
 */
package com.selriria.library.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selriria.R;

public class DeleteDialog extends DialogFragment {
	private DeleteDialogListener listener;

	public DeleteDialog() {
	}

	public DeleteDialog(DeleteDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle("Delete");
		builder.setMessage("Delete this record?");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The listener is resolved on click, not on creation. When none was passed in,
				// such as after the framework recreates the dialog through the empty constructor,
				// the activity must implement DeleteDialogListener or the cast throws.
				if (listener == null)
					listener = (DeleteDialogListener) getActivity();
				listener.onDeleteDialogDelete();
			}
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}

	public interface DeleteDialogListener {
		public void onDeleteDialogDelete();
	}
}
