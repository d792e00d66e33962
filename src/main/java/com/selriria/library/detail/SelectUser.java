/*
 * Keeps the single-choice behaviour, but the list rows are the users of the working report type
 * instead of child details. The choice is stored in `value` as the user's id, not in `selection`.
 * The display text, the required check and the XML all read that id.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.User;

public class SelectUser extends SelectOne {
	public SelectUser (DetailType detailType) {
		super(detailType);
	}
	/**
	 * Resolves the stored id through findUser and shows an empty string when no user matches.
	 */
	public String getValueText(Activity activity) {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		User user = app.getWorkingReportType().getReportType(activity).getUsers().findUser(value);
		String ret = "";
		if (user != null) {
			ret = user.getName();
		}
		return ret;
	}
	/**
	 * Only `value` changes here; `selection` is left untouched.
	 */
	protected void saveSelection(Activity activity, int position) {
		User user = (User) this.getItem(activity, position);
		this.value = user.getId();
	}
	/**
	 * Once a user is chosen the field is never reported as required; before that, the
	 * selection-based check decides.
	 */
	public String required(Activity activity) {
		return value == null ? super.required(activity) : null;
	}
	public void toXML(StringBuilder ret) {
		toXML_(ret);
	}
	/**
	 * The count and getItem read the same user list on every call, so positions stay consistent
	 * only while that list is unchanged.
	 */
	public int getCount(Activity activity) {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		return app.getWorkingReportType().getReportType(activity).getUsers().getUsers().size();
	}

	public Object getItem(Activity activity, int i) {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		return app.getWorkingReportType().getReportType(activity).getUsers().getUsers().get(i);
	}

	/**
	 * Rows show only the user's name: the second text line is hidden and the icon keeps its layout
	 * default. The alternating stripes match the child-detail rows.
	 */
	public View getView(Activity activity, int i) {
        View ret = View.inflate(activity, R.layout.detail_select_row, null);
                
		User user = (User)getItem(activity, i);

        TextView tv = (TextView) ret.findViewById(R.id.text1);
        tv.setText(user.getName());
        tv = (TextView) ret.findViewById(R.id.text2);
        tv.setVisibility(View.GONE);	
		
		ViewGroup ll = (ViewGroup)ret.findViewById(R.id.detailSelectLayout);
		if (i % 2 == 0) {
			ll.setBackgroundColor(0);
		} else {
			ll.setBackgroundColor(0x10000000);
		}

		return ret;
	}	
}
