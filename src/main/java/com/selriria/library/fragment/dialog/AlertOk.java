/*
 * Shows a single-button alert that cannot be cancelled; when the stored id is zero or more,
 * pressing the button calls onOkAlertOk(id) on the hosting activity, which must implement
 * AlertOkListener. All values live only in fields set by the constructor, so an instance made with
 * the no-arg constructor has a null title and message and id -1.
 */
package com.selriria.library.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selriria.R;

public class AlertOk extends DialogFragment {
	private AlertDialog dialog;
	private String title;
	private String message;
	private String okString = null;
	/**
	 * Any negative id, including this default, makes the button only close the dialog without a
	 * callback.
	 */
	private int id = -1;
	private boolean icon;

	public AlertOk() {
	}
	
	public AlertOk(String title, String message, String okString,
			int id, boolean icon) {
		this.title = title;
		this.message = message;
		this.okString = okString;
		this.id = id;
		this.icon = false;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setCancelable(false);
        builder.setTitle(title);
		builder.setMessage(message);
		
		// setIcon(0) clears the icon set above, so the icon shows only while icon is true.
		if (!icon)
			builder.setIcon(0);
        
        // A null okString falls back to the app's alert_dialog_ok string resource.
        if (okString != null)
        builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		if (id >= 0)
        			((AlertOkListener)getActivity()).onOkAlertOk(id);
        	}
        });
    	else
    	builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			if (id >= 0)
        			((AlertOkListener)getActivity()).onOkAlertOk(id);
    		}
    	});
    	
    	Dialog ret = builder.create();
		// Combined with setCancelable(false), the button is the only way to close the dialog.
		ret.setCanceledOnTouchOutside(false);
		
		return ret;
    }
	
	public interface AlertOkListener {
		public void onOkAlertOk(int id);
	}

}
