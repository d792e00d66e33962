/*
 * One entry of a Multiple, edited on its own details screen; the adding flag chooses the title and
 * menu. Save, add-another and done call nextOrDone. nextOrDone writes the values and checks
 * required fields, and on success it sets the parent's Action before going back, so the parent's
 * resume acts on it. Home while adding sets BACK on the parent first, then asks whether to save or
 * cancel.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;

public class MultipleInstance extends Outline {
	private boolean adding=false;
	private String reportId;
	public MultipleInstance(com.selriria.library.domain.DetailType detailType,DetailTypeWrapper parent) {
		super(detailType);
		this.parent=parent;
		// The creating mode is taken from the parent; the parent is later cast to Multiple.
		this.creating=parent.isCreating();
	}
	public void setAdding(boolean adding) {
		this.adding=adding;
	}
	@Override
	public String required(Activity activity) {
		// An all-blank instance passes the required check, since the parent's clearBlanks removes
		// blank instances on resume.
		return allBlank(activity)?null:super.required(activity);
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void customizeView(SherlockFragmentActivity activity) {
		String title=String.format("Adding %s", detailType.getName());
		if(!adding)
			title="Editing";
		activity.getSupportActionBar().setTitle(title);
	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean customizeMenu(SherlockFragmentActivity activity,com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater=activity.getSupportMenuInflater();
		// A new entry offers add-another and an existing one offers delete, with save always added
		// after either.
		if(adding) 
			inflater.inflate(R.menu.add_another, menu);
		else
			inflater.inflate(R.menu.delete_multiple, menu);
		inflater.inflate(R.menu.save,menu);
		return true;
	}	
	
	private void nextOrDone(final Activity activity,boolean next) {
		// Values are written before the check, so required sees the latest input.
		setValue(activity);
		String s=required(activity);
		if(s!=null)
			requiredMissingAlert(activity, s);
		else {
			// Clearing adding means a later home press on this instance does not count as
			// cancelling a new entry.
			adding=false;
			((Multiple) parent).setAction(next?Multiple.Action.NEXT:Multiple.Action.DONE);
			activity.onBackPressed();
		}
	}
	
	private void home(final Activity activity) {
		((Multiple) parent).setAction(adding?Multiple.Action.BACK:Multiple.Action.NONE);
		if(adding) {
			new AlertDialog.Builder(activity)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle("Attention")
				.setMessage("If you've entered data and want to save it select 'Save'. Select 'Cancel' to cancel this addition.")
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						nextOrDone(activity,false);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.onBackPressed();
					}
				})
				.show();
		}
		else {
			activity.onBackPressed();					
		}
	}	
	
	@Override 
	public boolean onOptionsItemSelected(final Activity activity,MenuItem item) {
       // Save and done behave the same; only items that match none of the ids are reported as
       // unhandled.
       boolean handled=true;
       int itemId=item.getItemId();
       if (itemId == android.R.id.home) {
	       home(activity);
       }
       else if(itemId==R.id.save) {
    	   nextOrDone(activity,false);
       }
       else if(itemId==R.id.add_another) {
    	   nextOrDone(activity,true);
       }
       else if(itemId==R.id.done) {
    	   nextOrDone(activity,false);
       }
       else
    	   handled=false;
       return handled;
	}	
}
