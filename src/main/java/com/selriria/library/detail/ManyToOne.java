/*
 * Links a report to one record of another type. The constructor picks the selection screen, and
 * filter narrows the candidate records by owner, by the previous detail's choice and by typed
 * prefix. select then stores the picked record and either advances or closes the screen.
 * selectedId holds the chosen record's id, and toXML writes it out as refersTo. setValue clears
 * the following ManyToOne when this detail filters it, so that detail's earlier choice does not
 * survive a change here.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.SelectRecord;
import com.selriria.library.activity.detail.SelectRecord2;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;

import java.util.List;
import java.util.Map;

public class ManyToOne extends ActivityDetailTypeWrapper {
	final static String TAG=ManyToOne.class.toString();
	private String selectedId=null;

	@SuppressWarnings("unchecked")
	public ManyToOne(com.selriria.library.domain.DetailType detailType) {
		super(detailType);
		Log.d(TAG,String.format("****filterForm:[%s]",detailType.getFilterFrom()));
		// filterFrom counts as absent when it is null, blank or the literal text "null", and only
		// then is SelectRecord used; for example "  " or "null" gives SelectRecord, while any
		// other id gives SelectRecord2.
		if(detailType.getFilterFrom()!=null && !detailType.getFilterFrom().trim().equals("") && !detailType.getFilterFrom().trim().equals("null"))
			activityClass=SelectRecord2.class;
		else
			activityClass=SelectRecord.class;
	}

	@Override
	public boolean getValue(Activity activity) {
		// Nothing is read back from the activity, because the value is set only through select.
		return false;
	}

	@Override
	public void setValue(Activity activity) {
		Log.i(TAG,"setValue:"+detailType.getName());
		AppOrderApplication app=(AppOrderApplication) activity.getApplication();
		if(app.getReportType().getZoneRecordTypeId()!=null && app.getReportType().getZoneRecordTypeId().equals(this.detailType.getRefersTo())) {
			if(value==null || value.trim().equals(""))  {
				Log.i(TAG,"need to initialize");
			}
		}
		// The following wrapper is cast to ManyToOne, so a detail flagged filterFollowing must be
		// followed by one; clearing its id and value drops a choice that was made against the old
		// selection here.
		if(detailType.getFilterFollowing()!=null && detailType.getFilterFollowing()) {
			ManyToOne next=(ManyToOne) this.getNext();
			next.setId(null);
			next.setValue((String) null);
		}
	}

	public ManyToOne findFilterFrom() {
		// Resolves the filterFrom id through the root wrapper's lookup; the cast assumes the
		// detail found there is a ManyToOne.
		return (ManyToOne) this.getRoot().findDetailTypeById(detailType.getFilterFrom());
	}
	
	public void select(Report result,Activity activity) {
		// The id is set before the displayed counter text; in wizard mode next moves to the
		// following detail, otherwise the selection screen is finished and control returns to its
		// caller.
		this.setId(result.getId());
		this.setValue(result.getCounter());
		if(wizard) {
			next(activity);
		}
		else {
			activity.finish();
		}
	}
	
	public String getId() {
		return selectedId;
	}

	public void setId(String id) {
		this.selectedId = id;
	}	
	
	@Override
	public void toXML(StringBuilder ret) {
		// a typed value without a selected record refers to a record yet to be created
		if(value!=null && !value.trim().equals("") && selectedId==null)
			selectedId="new";
		// Nothing is written when no record is chosen and no text is typed; for example, value
		// "Acme" with selectedId null gives refersTo="new".
		if(selectedId!=null) {
			ret.append(String.format("<Detail detailType=\"%d\" refersTo=\"%s\"/>",getDetailType().getId(),selectedId));
		}
	}
	
	@Override
	protected void setValue(Map<String,com.selriria.library.domain.Detail> values,Report report) {
		super.setValue(values,report);
		Log.i(TAG,"setValue");
		// After the superclass loads the stored detail, its refersTo becomes the selected id, so a
		// reloaded report keeps its link.
		if(detail!=null)
			selectedId=detail.getRefersTo();
	}
	
	private Reports filterFromOwner(Reports reports,Activity activity) {
		Reports ret=new Reports();
		AppOrderApplication app=(AppOrderApplication) activity.getApplication();
		// The last entry of the owners list is taken as the current owner; records with no owning
		// report are skipped, and an empty owners list returns the input unchanged.
		List<Report> owners=app.getWorkingReportType().getOwners();
		if(owners.size()!=0) {
			Report owner=owners.get(owners.size()-1);
			for(Report r:reports.getReports()) {
				if(r.getOwningReport()==null) {
					Log.i(TAG,"no owner");
					continue;
				}
				if(r.getOwningReport().equals(owner.getId()))
					ret.getReports().add(r);
			}
			reports=ret;
		}
		return reports;
	}
	
	private Reports filterFromPrevious(Reports reports,Activity activity,ManyToOne prev) {
		Reports ret=new Reports();
		Log.i(TAG,"filter from previous: "+detailType.getId());
		for(Report r:reports.getReports()) {
			// Keeps only records that contain a reference to the id chosen in the previous
			// ManyToOne.
			if(r.findRefersTo(prev.getId())!=null)
				ret.getReports().add(r);
		}
		return ret;
	}
	
	private Reports filterForAutoComplete(Reports reports,String autoCompleteText) {
		Reports ret=null;
		// A null input gives null rather than an empty Reports.
		if(reports==null)
			ret=null;
		else {
			ret=new Reports();
			Log.i(TAG,"filter from previous: "+detailType.getId());
			if(autoCompleteText==null)
				autoCompleteText="";
			for(Report r:reports.getReports()) {
				// With empty text every record is kept unless the startBlank constraint is "true",
				// which then keeps none; otherwise the match is a case-insensitive prefix test on
				// the counter, so "ac" keeps "Acme".
				if(autoCompleteText.length()==0 && !this.getDetailType().constraintEquals("startBlank","true")) {
					ret.getReports().add(r);
				}
				else if(autoCompleteText.length()>0 && r.getCounter().toLowerCase().startsWith(autoCompleteText.toLowerCase())) {
					ret.getReports().add(r);
				}
			}
		}
		return ret;
	}
	
	public Reports filter(Reports reports,Activity activity,String autoCompleteText) {
		// The filters run in order, owner then previous then autocomplete, and each step works on
		// the previous step's result.
		Reports ret=reports;
		Log.i(TAG,String.valueOf(autoCompleteText));
		if(detailType.getFromOwner()) {
			ret=filterFromOwner(ret,activity);
		}
		DetailTypeWrapper prev=this.getPrevious();
		// The previous wrapper is cast to ManyToOne whenever it is flagged filterFollowing.
		if(prev!=null && prev.getDetailType().getFilterFollowing()) {
			ret=filterFromPrevious(ret,activity,(ManyToOne) prev);
		} 
		if(this.getDetailType().constraintEquals("autoComplete", "true")) {
			ret=filterForAutoComplete(ret,autoCompleteText);
		}
		return ret;
	}
	
	public void tweakView(View view,Report report) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void customizeView(SherlockFragmentActivity activity) {
		if(activity!=null) {
			// The header view is hidden only when the activity has one.
			View v=activity.findViewById(R.id.header);
			if(v!=null) {
				v.setVisibility(View.GONE);
			}	
		}
	}
}
