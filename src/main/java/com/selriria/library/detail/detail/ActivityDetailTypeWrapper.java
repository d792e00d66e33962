/*
 * Base for details that are edited in a separate activity. getViews returns the review views for
 * display-only types, unless every value is blank. For phone-enabled types it returns one row with
 * the name, an optional icon and info, the current value text and a forward arrow, and clicking
 * the right side calls the activity-selected listener. Any other type gets no views. Two helpers
 * join the value texts of the child details.
 */
package com.selriria.library.detail.detail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public abstract class ActivityDetailTypeWrapper extends DetailTypeWrapper {

	@SuppressWarnings("unused")
	private static final String TAG = ActivityDetailTypeWrapper.class.toString();
	
	public ActivityDetailTypeWrapper(DetailType detailType) {
		super(detailType);
	}

	public List<View> getViews(SherlockFragmentActivity current) {
		
		List<View> ret = new ArrayList<View>();
		// The display-only check comes first, so the phone flag is ignored for display-only types.
		if(detailType.getDisplayOnly())
		{
			if (!this.allBlank(current)){
				ret=getReview(current);
			}
		}
		else if (this.detailType.getPhone()){
			ViewGroup row = (ViewGroup)View.inflate(current, R.layout.detail_edit_row, null);
			this.setName(row);
			this.maybeAddIcon(current, row);
			this.maybeAddInfo(row, current);
			TextView value = (TextView)row.findViewById(R.id.value);
			value.setText(this.getValueText(current));
	
			LinearLayout ll = (LinearLayout)row.findViewById(R.id.right);
			// The button is removed so the forward arrow and the click area take its place.
			ll.removeView(row.findViewById(R.id.button));
			
			ImageView iv = (ImageView)row.findViewById(R.id.right_arrow);
			iv.setImageResource(R.drawable.go_next);
			
			ll = (LinearLayout)row.findViewById(R.id.right);
			// The listener covers the whole right container, not just the arrow.
			ll.setOnClickListener(this.getActivitySelectedListener());
			
			ret.add(row);
		}
		return ret;
	}
	
	/**
	 * The default edit icon; subclasses may return another drawable.
	 */
	protected int getIcon(){return R.drawable.ic_menu_edit;}
	
	// The value text of all child details separated by a comma and a space
	public String getValuesText(Activity current) {
		StringBuilder sb = new StringBuilder();
		String comma = "";
		for (DetailTypeWrapper w : this.getDetails()) {
			// Children with null or empty text are skipped, and the separator goes only before the
			// second and later items, so "A", "", "B" gives "A, B".
			if (w.getValueText(current) != null && !w.getValueText(current).equals("")) {
				sb.append(comma).append(w.getValueText(current));
				comma=", ";
			}
		}
		return sb.toString();
	}
	// The value text of all child details, each followed by its description, separated by blank lines
		public String getValuesTextPlusDescription(Activity current) {
			StringBuilder sb = new StringBuilder();
			String comma = "";
			for (DetailTypeWrapper w : this.getDetails()) {
				if (w.getValueText(current) != null && !w.getValueText(current).equals("")) {
					sb.append(comma).append(w.getValueText(current));
					// A description that is null or the literal "null" is left out; otherwise it
					// follows the value after " - ".
					if (w.getDetailType().getDescription() != null && !w.getDetailType().getDescription().equals("null"))
						sb.append(" - ").append(w.getDetailType().getDescription());
					comma="\n\n";
				}
			}
			return sb.toString();
		}

}
