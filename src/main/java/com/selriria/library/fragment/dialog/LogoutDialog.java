/*
 * Asks the user to confirm signing out; Logout builds a FieldOfficerCore on the host activity and
 * calls logOut(true), while Cancel just closes the dialog.
 */
package com.selriria.library.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.activity.common.FieldOfficerCore;

public class LogoutDialog extends DialogFragment {

	public LogoutDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle("Logout");
		builder.setMessage("Log out of this account?");
		builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The cast requires the host to be a SherlockFragmentActivity, or tapping Logout
				// throws ClassCastException.
				new FieldOfficerCore((SherlockFragmentActivity) getActivity()).logOut(true);
			}
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
