/*
 * Holds a repeatable group of details as a list of instances, usually MultipleInstance objects
 * each with its own detail wrappers. resume drives the add loop. It first prunes blank instances.
 * It then opens a new instance on the first empty show or after a NEXT request, drops the instance
 * being added on BACK, and leaves on DONE. A MultipleInstance sets the Action just before it
 * closes. setValue rebuilds instances from stored details, and toXML writes them back nested
 * inside one Detail element.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Multiple extends Outline {
    private static final String TAG=Multiple.class.toString();
    /**
     * The Action is set by an instance screen before it goes back and is read on the next resume
     * here.
     */
    public enum Action {NONE,BACK,DONE,NEXT};
	protected List<DetailTypeWrapper> instances=new ArrayList<DetailTypeWrapper>();
    
	/**
	 * Counts resumes since customizeView reset it to zero; only a zero count allows the automatic
	 * first add.
	 */
	private int resumeCnt=0;
	private Action action=Action.NONE;
	/**
	 * The instance most recently opened by add, which a BACK action removes.
	 */
	private DetailTypeWrapper added=null;

	
	public void setAction(Action action) {
		this.action=action;
	}
	public Multiple(com.selriria.library.domain.DetailType detailType) {
		super(detailType);
	}

	@Override
	public List<DetailTypeWrapper> getDetails() {
		// Returns the instance list, so anything walking this wrapper's details sees the entries.
		return instances;
	}
	
	@Override
	public void toXML(StringBuilder ret) {
		ret.append(String.format("<Detail detailType=\"%d\">",getDetailType().getId()));
		if(getValue()!=null) {
			ret.append("<![CDATA[");
			ret.append(this.getValue());
			ret.append("]]>");
		}
		for(DetailTypeWrapper dw:this.getDetails()) {
			// Entries that are not MultipleInstance, such as single loaded candidates, are wrapped
			// in a temporary MultipleInstance so every entry is written with the same nesting.
			if(!(dw instanceof MultipleInstance)) {
				DetailTypeWrapper needsWrapper=dw;
				dw=new MultipleInstance(detailType,this);
				dw.getDetails().add(needsWrapper);
			}
			dw.toXML(ret);
		}
		ret.append("</Detail>");
	}	

	protected DetailTypeWrapper getCandidate(Map<String,com.selriria.library.domain.Detail>values) {
		DetailTypeWrapper candidate=null;
		// A candidate exists only when the group has exactly one child detail type; otherwise null
		// is returned.
		if(detailType.getDetailTypes().size()==1)  {
			candidate=DetailTypeWrapper.factory(detailType.getDetailTypes().get(0),false,values,null,null,null);
		}
		return candidate;
	}

	protected void add(Activity activity) {
		// The instance takes its details from a wrapper built by the factory for this call, and it
		// is registered as added before its screen opens.
		Multiple wrapper=(Multiple) DetailTypeWrapper.factory(detailType, false);
		MultipleInstance instance=new MultipleInstance(wrapper.getDetailType(),this);
		instance.setAdding(true);
		instance.setDetails(wrapper.getOriginalDetails());
		Log.d(TAG,String.format("%d",wrapper.getDetails().size()));
		this.instances.add(instance);
		added=instance;
	    Intent intent=instance.intent(activity);
		AppOrderApplication app=(AppOrderApplication) activity.getApplication();
    	// The current detail is set before the activity starts, so the instance screen edits this
    	// instance.
    	app.getWorkingReportType().setCurrent(instance);
		activity.startActivityForResult(intent,EDIT_DETAILS);		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void customizeView(SherlockFragmentActivity activity) {
		super.customizeView(activity);
		activity.getSupportActionBar().setTitle("Back");
		resumeCnt=0;
	}
	
	@Override
	public void resume(Activity activity) {
		// Blank instances are removed first, so a new entry left empty is not kept and does not
		// count toward the size test below.
		clearBlanks(activity);
		// For example, the first open with no entries and resumeCnt 0 adds one; returning later
		// with no entries and resumeCnt 1 does not.
		if((instances.size()==0 && resumeCnt==0) || action.equals(Action.NEXT)) {
			action=Action.NONE;
			add(activity);
		}
		// On BACK the instance being added is discarded before leaving.
		if(action.equals(Action.BACK)) {
			instances.remove(added);
			done(activity);
		}
		if(action.equals(Action.DONE)) {
			done(activity);
		}
		resumeCnt++;
	}	
	
	private void done(Activity activity) {
		action=Action.NONE;
		activity.onBackPressed();
	}
	
	private void clearBlanks(Activity activity) {
		List<DetailTypeWrapper> blanks=new ArrayList<DetailTypeWrapper>();
		for(DetailTypeWrapper instance:instances) {
			instance.setValue(activity);
			if(instance.allBlank(activity)) {
				blanks.add(instance);
			}
		}
		for(DetailTypeWrapper blank:blanks) {
			instances.remove(blank);
		}
	}	
	
	@Override
	protected void setValue(Map<String,com.selriria.library.domain.Detail> values,Report report) {
		if(values!=null) {
			com.selriria.library.domain.Detail d=values.get(detailType.getId().toString());
			if(d!=null) {
				// Each stored child gets its own value map; a single ActivityDetailTypeWrapper
				// candidate is kept as is, otherwise a MultipleInstance is built that keeps the
				// child's placeholder report id.
				for(com.selriria.library.domain.Detail kid:d.getDetails()) {
					Map<String,com.selriria.library.domain.Detail> kidValues=new HashMap<String,com.selriria.library.domain.Detail>();				
					makeValueMap(kidValues,kid.getDetails());
					DetailTypeWrapper candidate=getCandidate(kidValues);
					if(candidate!=null && candidate instanceof ActivityDetailTypeWrapper) {
						instances.add(candidate);
					}
					else {
						Multiple wrapper=(Multiple) DetailTypeWrapper.factory(detailType, false,kidValues,null,null,null);
						MultipleInstance instance=new MultipleInstance(wrapper.getDetailType(),this);
						instance.setReportId(kid.getPlaceholderReportId());
						instance.setDetails(wrapper.getOriginalDetails());
						Log.d(TAG,String.format("%d",wrapper.getDetails().size()));
						this.instances.add(instance);
					}
				}
			}
		}
	}
	
	@Override
	public String getValueText(Activity activity) {

		String s;
		// For example, no entries gives "0 entry", and two entries give "1. a", a blank line, then
		// "2. b".
		if(instances.size()==0)
			s=instances.size()+" entry";
		else {
			StringBuilder sb=new StringBuilder();
			String lf="";
			int i=1;
			for(DetailTypeWrapper dtw:instances) {
				sb.append(lf).append(String.format("%d. %s",i,dtw.getValueText(activity)));
				lf="\r\n\r\n";
				i++;
			}
			s=sb.toString();
		}
		return s;
	}	
	
	@Override
	protected void customizeReview(View row) {
		Log.i(TAG,"removing right");
		// The right column is hidden and the name is centred, so the review row shows only the
		// group.
		row.findViewById(R.id.right).setVisibility(View.GONE);
		LinearLayout left_v=(LinearLayout) row.findViewById(R.id.left);
		left_v.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		TextView name_tv=(TextView) row.findViewById(R.id.name);
		name_tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	}
	
	@Override
	public void reset(Context context) {
		super.reset(context);
		// Resetting discards every instance.
		instances=new ArrayList<DetailTypeWrapper>();
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean customizeMenu(SherlockFragmentActivity activity,com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater=activity.getSupportMenuInflater();
		inflater.inflate(R.menu.create_record, menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(Activity activity,MenuItem item) {
		boolean handled=false;
		int itemId=item.getItemId();
		// The create menu item adds and opens a new instance.
		if (itemId == R.id.createRecord) {
			add(activity);
			handled=true;
		}
		return handled;
	}	
	
	@Override
	public String required(Activity activity) {
		// A message is returned only when the required flag is true and there are no instances.
		return detailType.getRequired()!=null && detailType.getRequired() && instances.size()==0?String.format("%s are required (at least one).", detailType.getName()):null;
	}
	@Override
	protected void addFooter(Activity activity,List<View> ret) {
		if(instances.size()==0) {
		}
	}	
}
