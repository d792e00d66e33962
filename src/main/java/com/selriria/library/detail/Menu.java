/*
 * Extends SelectOne so that each option carries its own sub-details. Choosing an option saves it;
 * in wizard mode the first sub-detail's screen is opened for a result, or the wizard advances if
 * the option has no sub-details. Review, views, value reading and writing, and required checks
 * each run the SelectOne behaviour first, then extend to the selected option's details through
 * getSelectedDetails.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.activity.detail.Select;
import com.selriria.library.detail.detail.DetailTypeWrapper;

import java.util.ArrayList;
import java.util.List;

public class Menu extends SelectOne {
	public Menu(com.selriria.library.domain.DetailType detailType) {
		super(detailType);
		activityClass=Select.class;
	}
	
	@Override
	public void select(int sel,Activity current, View view) {
        // The selection is saved before the option's wrapper is looked up by index sel; in wizard
        // mode a null wrapper leaves the screen as it is.
        saveSelection(current,sel);
        DetailTypeWrapper dw=details.get(sel);
        if(wizard) {
			if(dw!=null) {
				if(dw.getDetails().size()>0) {
					Intent intent=dw.getDetails().get(0).intent(current);
					AppOrderApplication app=(AppOrderApplication) current.getApplication();
			    	// The working report type's current detail is set before the activity starts,
			    	// so the opened screen edits that sub-detail.
			    	app.getWorkingReportType().setCurrent(dw.getDetails().get(0));
					current.startActivityForResult(intent,EDIT_DETAILS);
				}
				else {
					next(current);
				}
			}
        }
        else  {
        	current.finish();
        }
	}
	
	@Override
	public List<View> getReview(SherlockFragmentActivity activity) {
		List<View> ret=super.getReview(activity);
		if(getSelectionWrapper()!=null) {
			for(DetailTypeWrapper dw:getSelectionWrapper().getDetails()) {
				for(View view:dw.getReview(activity)) {
					ret.add(view);
				}
			}
		}
		return ret;
	}
	
	@Override
	public List<DetailTypeWrapper> getSelectedDetails() {
		// An empty list when nothing is selected lets every loop below skip the sub-details.
		return getSelection()==null || getSelectionWrapper()==null? new ArrayList<DetailTypeWrapper>(): getSelectionWrapper().getSelectedDetails();
	}	
	
	@Override
	public List<View> getViews(SherlockFragmentActivity activity) {
		List<View> ret=super.getViews(activity);
		for(DetailTypeWrapper dw:getSelectedDetails()) {
			for(View view:dw.getViews(activity)) {
				ret.add(view);
			}
		}
		return ret;
	}
	
	@Override
	public boolean getValue(Activity activity) {
		super.getValue(activity);
		for(DetailTypeWrapper dw:getSelectedDetails()) {
			// Only sub-details shown inside DetailView are read here; the others are edited on
			// their own screens.
			if(dw.getActivityClass().equals(DetailView.class))
				dw.getValue(activity);
		}
		return true;
	}
	
	@Override 
	public void setValue(Activity activity) {
		super.setValue(activity);
		for(DetailTypeWrapper dw:getSelectedDetails()) {
			if(dw.getActivityClass().equals(DetailView.class))
				dw.setValue(activity);
		}
	}	
	
	@Override
	public String required(Activity activity) {
		// The first non-null message wins: this menu's own check, then each selected sub-detail in
		// order.
		String ret=super.required(activity);
		if(ret==null) {
			for(DetailTypeWrapper dw:getSelectedDetails()) {
				ret=dw.required(activity);
				if(ret!=null)
					break;
			}
			return ret;
		}
		else
			return ret;
	}
	
	@Override
	public String required(Activity activity,DetailTypeWrapper upTo) {
		String ret;
		// When the walk reaches this menu itself, the FOUND_UP_TO_DETAIL marker is returned before
		// any sub-detail is checked.
		if(this.equals(upTo))
			ret=DetailTypeWrapper.FOUND_UP_TO_DETAIL;
		else {
			ret=super.required(activity,upTo);
			if(ret==null) {
				for(DetailTypeWrapper dw:getSelectedDetails()) {
					ret=dw.required(activity,upTo);
					if(ret!=null)
						break;
				}
			}
		}
		return ret;
	}		
}
