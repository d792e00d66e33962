/*
 * Runs a group of details as a wizard that opens the first child's editing activity, but only when
 * the earlier required details allow it. The wizard flag is set in the constructor and setWizard
 * cannot clear it. The review lists the child reviews only when the type's phone flag is set.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Wizard extends Outline {

	/**
	 * The tag uses Outline's class name, not Wizard's.
	 */
	@SuppressWarnings("rawtypes")
	private static final String TAG = Outline.class.toString();
	
	public Wizard(DetailType dt) {
		super(dt);
		this.wizard=true;
	}

	@Override
	public void editMe(Activity current) {
		AppOrderApplication application = (AppOrderApplication)current.getApplication();
		String msg = application.getWorkingReportType().getDetails().required(current, this);
		// Editing goes ahead when there is a next outline, when no message comes back, or when the
		// message is FOUND_UP_TO_DETAIL; any other message is shown as a missing-required alert.
		if (this.getNext() != null || msg == null || msg.equals(FOUND_UP_TO_DETAIL)) {
			// means there are no previous required details that are missing.
			DetailTypeWrapper first = details.get(0);
			// details.get(0) needs at least one child; an empty list throws
			// IndexOutOfBoundsException.
			Intent intent = first.intent(current);
			// The first child is made current before the activity starts, so the working report
			// type points at the detail being edited.
			application.getWorkingReportType().setCurrent(first);
			current.startActivityForResult(intent, EDIT_DETAILS);			
		}
		else {
			requiredMissingAlert(current, msg);
		}
	}
	
	@Override
	protected void setWizard(boolean b){
		// The argument is ignored, so a Wizard always stays in wizard mode.
		this.wizard = true;
	}
	
	public List<View> getReview(SherlockFragmentActivity current) {
		List<View> ret = new ArrayList<View>();
		if (detailType.getPhone())
			this.getChildReviews(current, ret);
		return ret;
		
	}
	
}
