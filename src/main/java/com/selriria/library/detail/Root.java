/*
 * Top-level outline of a report's detail tree that controls entering and leaving report editing.
 * start opens the root screen and marks itself current; one-off wizards use WizardRoot, and one
 * app id uses ReportEdit. next moves to the first child detail, or for a wizard straight to a
 * Review step, and hands off to that child's own next when the child is skipped. Back presses ask
 * whether to discard changes unless the report refers to another field.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.activity.detail.WizardRoot;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.service.LocationService;

public class Root extends Outline {

    private final static String TAG = Root.class.toString();
    /**
     * Reset by start and set by next once navigation leaves the root.
     */
    boolean started = false;
    boolean showCancelDialog = true;
    public Root(DetailType detailType, boolean oneOffWizard) {
	super(detailType);

	if (oneOffWizard) {
	    activityClass = WizardRoot.class;
	}
    }


    @Override
    public void start(Activity current) {
		started = false;
		AppOrderApplication app = (AppOrderApplication) current.getApplication();
		// When the app_id resource is "-1" and this is not a wizard, the root opens ReportEdit
		// instead.
		if (current.getString(R.string.app_id).equals("-1") && !isWizard()) {
		    activityClass = ReportEdit.class;
		}
		Intent intent = intent(current);
		// CLEAR_TOP is applied only to standalone reports; a report that refers to another field
		// keeps the existing back stack.
		if (app.getWorkingReportType().getRefersToFieldId() == null) {
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		intent.putExtra("reason", "start");
		app.getWorkingReportType().setCurrent(this);

		current.startActivityForResult(intent, EDIT_DETAILS);
    }

    @Override
    public void stop(Activity current) {
        // Stops LocationService before returning to the root screen.
        current.stopService(new Intent(current, LocationService.class));

        Intent intent = intent(current);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    current.startActivityForResult(intent, EDIT_DETAILS);
    }

    @Override
    public void next(Activity current) {
	DetailTypeWrapper next = details.get(0);
        DetailActivityCoreHolder dach = ((DetailActivityCoreHolder) current);
        started = true;
    	// When the current activity's detail is a wizard, a freshly built Review step replaces the
    	// first child.
    	if (dach.getCore().getDetail() != null && dach.getCore().getDetail().isWizard()) {
			next = new Review(new DetailType("Review"));
        } else if (next.skip(current)) {
            next.next(current);
	    return;
        }

	Intent intent = next.intent(current);

	AppOrderApplication app = (AppOrderApplication) current
		.getApplication();
	app.getWorkingReportType().setCurrent(next);

	current.startActivityForResult(intent, EDIT_DETAILS);
    }

    @Override
    public boolean customizeMenu(final SherlockFragmentActivity activity, com.actionbarsherlock.view.Menu menu) {
	AppOrderApplication app = (AppOrderApplication) activity.getApplication();
    MenuInflater inflater = activity.getSupportMenuInflater();
	if (app.getWorkingReportType().getReport() != null) {
	    String counter = app.getWorkingReportType().getReport().getCounter();
            // The title is the saved report's counter, or "New " plus the report type name for a
            // new report.
            activity.getSupportActionBar().setTitle(counter);
	} else {
	    activity.getSupportActionBar().setTitle("New " + app.getReportType().getReportName());
	}
	inflater.inflate(R.menu.create_report, menu);
	return true;
    }

   @Override
    public boolean interceptBackButton(final Activity activity, boolean unused) {
	    AppOrderApplication app = (AppOrderApplication) activity.getApplication();

        boolean result;
	    // Returns false for reports that refer to another field. Otherwise it shows a confirmation
	    // dialog and returns true to consume the press; Yes finishes the activity and Cancel does
	    // nothing.
	    if (app.getWorkingReportType().getRefersToFieldId() != null) {
		    result = false;
	    }
	    else {

	    new AlertDialog.Builder(activity)
	    .setIcon(R.drawable.alert_dialog_icon)
	    .setTitle("Attention")
	    .setMessage("Discard changes?")
	    .setPositiveButton("Yes", new DialogInterface.OnClickListener()    {
	        public void onClick(DialogInterface dialog, int whichButton)    {
	        	activity.finish();
	        }
	    })
	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()    {
	        public void onClick(DialogInterface dialog, int id) {
	        }
	    }).show();
    result = true;
	    }
    return result;
	}
   

}
