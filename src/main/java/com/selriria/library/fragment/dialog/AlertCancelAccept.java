/*
 * Shows a two-button alert that cannot be dismissed by back, and reports the button pressed,
 * tagged with the caller's id, to an AlertCancelAcceptListener. The full constructor stores title,
 * message, accept label and id both in fields and in the arguments Bundle. It also registers a
 * Fragment listener as the target fragment so the listener can be found again. onCreateDialog
 * rereads all values from the arguments and resolves the listener in order: the stored field, then
 * the target fragment, then the hosting activity at click time.
 */
package com.selriria.library.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class AlertCancelAccept extends DialogFragment {
    private String title;
    private String message;
    private int id;
    private String accept;
    /**
     * Lives only as long as this instance; when the framework recreates the fragment through the
     * no-arg constructor, this is null and is recovered from the target fragment or the activity.
     */
    private AlertCancelAcceptListener listener;

    private AlertDialog dialog;

    public AlertCancelAccept() {
    }

    public AlertCancelAccept(String title, String body, String accept, int id) {

        this(null, title, body, accept, id);
    }

    public AlertCancelAccept(AlertCancelAcceptListener listener,
                             String title, String body, String accept, int id) {
        this.title = title;
        this.message = body;
        this.id = id;
        this.accept = accept;
        this.listener = listener;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", body);
        args.putString("accept", accept);
        args.putInt("id", id);
        setArguments(args);
        // The id doubles as the request code; a listener that is not a Fragment is not registered
        // here and is reached through getActivity when a button is pressed.
        if (listener instanceof Fragment)
            setTargetFragment((Fragment) listener, id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are read instead of the fields because fields set by a constructor are
        // lost when the system rebuilds the fragment.
        title = getArguments().getString("title");
        message = getArguments().getString("message");
        accept = getArguments().getString("accept");
        id = getArguments().getInt("id");
        if (listener == null)
            listener = (AlertCancelAcceptListener) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // The hosting activity must implement AlertCancelAcceptListener here, or
                        // the cast throws ClassCastException.
                        if (listener == null)
                            listener = (AlertCancelAcceptListener)getActivity();
                        dialog.dismiss();
                        listener.onCancelAlertCancelAccept(id);
                    }
                })
                .setNegativeButton(accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        if (listener == null)
                            listener = (AlertCancelAcceptListener)getActivity();
                        dialog.dismiss();
                        listener.onAcceptAlertCancelAccept(id);
                    }
                });

        return builder.create();
    }

    public interface AlertCancelAcceptListener {
		public void onCancelAlertCancelAccept(int id);
		public void onAcceptAlertCancelAccept(int id);
	}
}
