/*
 * Static helpers that show and dismiss the app's dialog fragments through an activity's support
 * FragmentManager. Each show method builds a dialog from the given texts and request code and adds
 * it under a fixed tag. Each hide method looks up the fragment by that same tag and dismisses it.
 * The overloads differ in how they handle failure: some print or silently drop exceptions from
 * show, and others let them reach the caller.
 */
package com.selriria.library.utility;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.fragment.dialog.AlertCancel;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.AlertCancelStop;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.fragment.dialog.EditLocation;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.fragment.dialog.ReportUploadCompleteAlert;

public class DialogUtility {
	/**
	 * Each dialog is added to the fragment manager under one of these tags. The matching hide
	 * method looks the dialog up by the same tag, so a dialog can only be hidden here if it was
	 * shown through this class.
	 */
	static final String PROGRESS_DIALOG = "progress_dialog";
	static final String UPLOAD_DIALOG = "upload_dialog";
	static final String UPLOAD_COMPLETE_DIALOG = "upload_complete_dialog";
	static final String EDIT_LOCATION_DIALOG = "upload_dialog";
	static final String ALERT_CANCEL_STOP_DIALOG = "alert_cancel_stop_dialog";
	static final String ALERT_CANCEL_DIALOG = "alert_cancel_dialog";
	static final String ALERT_OK_DIALOG = "alert_ok_dialog";
	final static String ALERT_CANCEL_ACCEPT_DIALOG = "alert_cancel_accept_dialog";
	private static final String TAG = DialogUtility.class.toString();
	public static void showProgressDialog(FragmentActivity fragmentActivity,String title, String message, String buttonText) {
		// Passes -1 as the request code.
		showProgressDialog(fragmentActivity,title,message,buttonText, -1);
	}
	public static void showProgressDialog(FragmentActivity fragmentActivity,
			String title, String message, String buttonText, 
			int requestCode) {
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		Progress progress = new Progress(title,message,buttonText,requestCode);
		// show commits a fragment transaction, which can throw once the activity has saved its
		// state. In that case the error is printed and the dialog is simply not shown.
		try {
		  progress.show(fm,PROGRESS_DIALOG);
		} catch(Exception ignore) {
			ignore.printStackTrace();
		}
	}
	/**
	 * Dismisses the fragment registered under dialogTag; if none is found, nothing happens. The
	 * cast assumes the tag belongs to a DialogFragment, and only failures from dismiss are caught
	 * and logged.
	 */
	private static void hideDialog(FragmentActivity fragmentActivity, String dialogTag) {
	    Fragment prev = fragmentActivity
	            .getSupportFragmentManager().findFragmentByTag(dialogTag);
	    if (prev != null) {
	        DialogFragment df = (DialogFragment) prev;
	        try {
	        	df.dismiss();
	        } catch(Exception e) {
	        	Log.e(TAG, e.toString());
	        	
	        }
	    }

	}
	public static void hideProgressDialog(FragmentActivity fragmentActivity) {

		hideDialog(fragmentActivity, PROGRESS_DIALOG);
	}

	public static void showUploadDialog(FragmentActivity fragmentActivity,
			String msg, int requestCode) {
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		// Unlike showProgressDialog, this call is not wrapped, so a failing show propagates to the
		// caller. For msg "photo.jpg" the text reads "Uploading photo.jpg. You may wait or press
		// continue to upload in the background."
		Progress progress = new Progress("Uploading", String.format("Uploading %s. You may wait or press continue to upload in the background.", msg),
				"Continue",requestCode);

		progress.show(fm,UPLOAD_DIALOG);
	}

	public static void hideUploadDialog(FragmentActivity fragmentActivity) {
		hideDialog(fragmentActivity, UPLOAD_DIALOG);
	}

	public static void showUploadCompleteDialog(FragmentActivity fragmentActivity,
			String msg) {
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		ReportUploadCompleteAlert alert = new ReportUploadCompleteAlert(
				"Upload Complete", msg);
		alert.show(fm,UPLOAD_COMPLETE_DIALOG);
	}

	public static void showEditLocationDialog(FragmentActivity fragmentActivity,
			ArrayAdapter<CharSequence> adapter, DetailActivityCore core) {
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		EditLocation dialog = new EditLocation(adapter, core);
		dialog.show(fm,EDIT_LOCATION_DIALOG);
	}

	public static void showAlertCancelStop(FragmentActivity fragmentActivity,
			String msg) {
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		AlertCancelStop alert = new AlertCancelStop(msg);
		alert.show(fm,ALERT_CANCEL_STOP_DIALOG);
	}


	public static void hideAlertCancelStop(FragmentActivity fragmentActivity) {
		hideDialog(fragmentActivity, ALERT_CANCEL_STOP_DIALOG);
	}

	public static void showAlertCancel(FragmentActivity fragmentActivity,
			String msg) {
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		AlertCancel alert = new AlertCancel(msg);
		alert.show(fm,ALERT_CANCEL_DIALOG);
	}
	public static void hideAlertCancel(FragmentActivity fragmentActivity) {
		hideDialog(fragmentActivity, ALERT_CANCEL_DIALOG);
	}

	public static void showAlertOk(FragmentActivity fragmentActivity,
			String title, String msg, int requestCode, boolean hasData) {
		// Passes null as the button label, leaving the label choice to AlertOk.
		showAlertOk(fragmentActivity, title, msg, null, requestCode, hasData);
	}

	public static void showAlertOk(FragmentActivity fragmentActivity,
			String title, String msg, String okString, int requestCode,
			boolean hasData) {
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		AlertOk dialog = new AlertOk(title, msg,okString, requestCode, hasData);
		dialog.show(fm,ALERT_OK_DIALOG);
	}

	public static void hideAlertOk(FragmentActivity fragmentActivity) {
		hideDialog(fragmentActivity, ALERT_OK_DIALOG);
	}


	public static void showAlertCancelAccept(FragmentActivity fragmentActivity,
			String title, String msg, int requestCode) {
		// Because fragmentActivity is typed FragmentActivity, this call resolves to the
		// FragmentActivity overload below, not the Fragment one.
		showAlertCancelAccept(fragmentActivity, title, msg, "Accept", requestCode);
	}
	/**
	 * The fragment must be attached, so that getActivity is non-null. It must also implement
	 * AlertCancelAcceptListener, or the cast throws ClassCastException; it then becomes the
	 * dialog's listener. Exceptions from show are not caught here.
	 */
	public static void showAlertCancelAccept(Fragment fragment,
			String title, String msg, String accept, int requestCode) {
		FragmentManager fm = fragment.getActivity()
				.getSupportFragmentManager();
		AlertCancelAccept dialog = new AlertCancelAccept(
				(AlertCancelAccept.AlertCancelAcceptListener) fragment, title, msg,accept,
				requestCode);
		dialog.show(fm,ALERT_CANCEL_ACCEPT_DIALOG);
	}
	public static void showAlertCancelAccept(FragmentActivity fragmentActivity,
			String title, String msg, String accept, int requestCode) {
		// A null activity makes this a no-op. Any exception from show is swallowed without
		// logging, so the caller gets no sign that the dialog failed to appear.
		if (fragmentActivity != null) {
			
		    FragmentManager fm = fragmentActivity
				.getSupportFragmentManager();
		    AlertCancelAccept dialog = new AlertCancelAccept(title, msg,
				accept,requestCode);
		    try {
		      dialog.show(fm, ALERT_CANCEL_ACCEPT_DIALOG);
		    }catch(Exception e) {}
		}
	}
	/**
	 * Has the same body as the FragmentActivity overload. Java picks this one whenever the
	 * argument's static type is SherlockFragmentActivity, as in showQuitReportDialog.
	 */
	public static void showAlertCancelAccept(SherlockFragmentActivity sherlockFragmentActivity ,
			String title, String msg, String accept, int requestCode) {
		if (sherlockFragmentActivity != null) {
			
		    FragmentManager fm = sherlockFragmentActivity
				.getSupportFragmentManager();
		    AlertCancelAccept dialog = new AlertCancelAccept(title, msg,
				accept,requestCode);
		    try {
		      dialog.show(fm, ALERT_CANCEL_ACCEPT_DIALOG);
		    }catch(Exception e) {}
		}
	}
	public static void showNoInternet(FragmentActivity activity, int requestCode) {
		// Resolves to the FragmentActivity overload; the accept button is labelled Retry, and the
		// caller's requestCode identifies the result.
		showAlertCancelAccept(activity,"No Connectivity","Unable to communicate with the internet.","Retry"
				,requestCode);
	}
	public static void showQuitReportDialog(SherlockFragmentActivity activity) {
		// Uses request code 0 and the Sherlock overload, so a null activity or a failed show is
		// silently ignored.
		showAlertCancelAccept(activity
				,"Confirm Quit Report"
				,"Quitting will delete all entered information and quit the report"
				,"Quit"
				,0);
	}
}
