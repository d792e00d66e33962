/*
 * Builds the contact step of a report from child details found by subtype: userName, userEmail,
 * userPhone, userUpdates and userNotices. required() demands a valid phone number when updates or
 * notices are turned on, and suggested() returns the type's suggestion text when name, email or
 * phone fails validation. setValue() copies the reporter's name, email and phone from a Report and
 * keeps that report, which later hides the preference rows from the review. When startup data
 * marks the app as registered, the step has no views, is skipped and shows no review rows.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserOutline extends Outline {

	/**
	 * Set only by setValue; while it is non-null, getReview leaves out the userUpdates and
	 * userNotices rows.
	 */
	Report report;
	
	public UserOutline(DetailType dt) {
		super(dt);
		this.activityClass = DetailList.class;
	}
	
	/**
	 * A missing phone wrapper counts as valid. A null value fails, and so does a value whose
	 * trimmed length is not 10. The untrimmed text must also parse as a long, so "5551234567 "
	 * fails the parse and "555-123-45" fails too.
	 */
	private boolean isValidPhoneNumber(DetailTypeWrapper dtw){
		boolean valid = true;
		if(dtw != null){
			String text = dtw.getValue();
			if(text == null)
				valid = false;
			else if (text.trim().length()!=10)
				valid = false;
			else{
				Long number = null;
				// Any parse exception leaves number null, which marks the value invalid.
				try{number= Long.parseLong(text);}catch(Exception e){}
				if(number==null) valid = false;
			}
		}
		return valid;
		
	}
	
	private boolean notNullAndTrue(DetailTypeWrapper dtw){
		// A null wrapper is false; otherwise "true" in any letter case, or exactly "YES", counts
		// as on.
		return (dtw == null) ? false : Boolean.parseBoolean(dtw.getValue()) || "YES".equals(dtw.getValue()); 
	}
	
	@Override
	public String required(Activity current) {
		// The phone rule is checked first, and the superclass is consulted only when it passes, so
		// at most one message comes back.
		String ret = null;
		DetailTypeWrapper phone = this.getBySubType("userPhone");
		DetailTypeWrapper updates = this.getBySubType("userUpdates");
		DetailTypeWrapper notices = this.getBySubType("userNotices");
		if ((notNullAndTrue(updates) || notNullAndTrue(notices)) && !isValidPhoneNumber(phone))
			ret = "A valid phone number is required to receive updates or notices";
		if (ret == null) ret = super.required(current);
		return ret;
	}
	
	/**
	 * Returns null when the type has no suggestion or when all three fields pass valid; a field
	 * whose wrapper is missing counts as passing.
	 */
	public String suggested(){
		String ret = null;
		DetailTypeWrapper name = this.getBySubType("userName");
		DetailTypeWrapper email = this.getBySubType("userEmail");
		DetailTypeWrapper phone = this.getBySubType("userPhone");
		if (this.getDetailType().getSuggested() != null) {
			if (!(valid(name) && valid(email) && valid(phone)))
				ret = this.getDetailType().getSuggested();
		}
		return ret;
	}
	
	private boolean valid(DetailTypeWrapper dtw){
		return (dtw == null) ? true : valid(dtw.getValue());
	}

	@Override
	public String getValueText(Activity current) {
		DetailTypeWrapper name = this.getBySubType("userName");
		DetailTypeWrapper email = this.getBySubType("userEmail");
		DetailTypeWrapper phone = this.getBySubType("userPhone");
		// A missing wrapper leaves an empty slot, e.g. "Ann, , 5551234567" when there is no email
		// detail.
		return String.format("%s, %s, %s", 
				name == null ? "" : name.getValueText(current),
				email == null ? "" : email.getValueText(current), 
				phone == null ? "" : phone.getValueText(current));
	}

	public List<View> getReview(SherlockFragmentActivity current) {
		List<View> ret = new ArrayList<View>();
		 
		AppOrderApplication application = (AppOrderApplication)current.getApplication();
		// Registered users get an empty list, in line with getViews and skip.
		if (!application.getStartupData().getRegistered()) {
			ViewGroup name = this.getRowWithName(current);
			// An empty TextView fills the right side, so the header row shows no value of its own.
			TextView value = new TextView(current);
			ViewGroup right = (ViewGroup)name.findViewById(R.id.right);
			right.addView(value);
			ret.add(name);
			for (DetailTypeWrapper dw : this.details) {
				Log.i("UserOutline", "Detail Type: " + dw.getDetailType().getType());
				if (report != null && ("userUpdates".equals(dw.getDetailType().getSubType()) || "userNotices".equals(dw.getDetailType().getSubType())))
						continue; // Don't display user preferences on review since they aren't applicable here.
				List<View> views = dw.getReview(current);
				for (View v : views) {
					// Sets the left padding to 45 and replaces any other padding the child view
					// had.
					v.setPadding(45, 0, 0, 0); // Make sub views indented.
					ret.add(v);
				}
			}
		}
		return ret;
	}
	
	@Override
	protected void setValue(Map<String, Detail> values, Report report) {
		// Needs both arguments to be non-null; the values map is not read here, and only the
		// reporter fields of the report are used.
		if (values != null && report != null) {
			this.report = report;
			DetailTypeWrapper name = this.getBySubType("userName");
			if (name != null) name.setValue(report.getReporterName());
			DetailTypeWrapper email = this.getBySubType("userEmail");
			if (email != null) email.setValue(report.getReporterEmail());
			DetailTypeWrapper phone = this.getBySubType("userPhone");
			if (phone != null) phone.setValue(report.getReporterPhone());
		}
	}
	
	public List<View> getViews(SherlockFragmentActivity current){
		AppOrderApplication application = (AppOrderApplication)current.getApplication();
		// Registered users see no editing views for this step.
		return (application.getStartupData().getRegistered()) ? new ArrayList<View>(): super.getViews(current);		
	}
	
	public boolean skip(Activity current){
		AppOrderApplication application = (AppOrderApplication)current.getApplication();
		// Registered users always skip this step; otherwise the superclass decides.
		return (application.getStartupData().getRegistered()) ? true : super.skip(current);		
	}
}
