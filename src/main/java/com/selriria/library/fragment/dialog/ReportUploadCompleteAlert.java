/*
 * Tells the user an upload is complete; OK sets result code 1 on the host activity and finishes
 * it, so its caller's onActivityResult receives that code. Touching outside and the back key are
 * both disabled, so OK is the only way out.
 */
package com.selriria.library.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selriria.R;

public class ReportUploadCompleteAlert extends DialogFragment {
	private String title;
	private String message;

	public ReportUploadCompleteAlert() {
	}

	public ReportUploadCompleteAlert(String title, String message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The result has to be set before finish so that it reaches the caller.
				getActivity().setResult(1);
				getActivity().finish();
			}
		});
		Dialog ret = builder.create();
		ret.setCanceledOnTouchOutside(false);
		setCancelable(false);
		return ret;
	}
}
