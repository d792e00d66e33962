package com.selriria.library.detail;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An outline is a DetailTypeWrapper that is not a primitive detail. It
 * contains other DetailTypeWrappers. The value text of an outline is the
 * comma-separated concatenation of the non-blank value texts of its children.
 */
public class Outline extends ActivityDetailTypeWrapper {
	private static final String TAG = Outline.class.toString();

	/**
	 * The constructor for an outline
	 * 
	 * @param detailType
	 */
	public Outline(DetailType detailType) {
		super(detailType);
		// Selecting an outline opens the DetailList activity for its children.
		activityClass = DetailList.class;
	}
	/**
	 * Just iterate through the children and call their getValue method
	 */
	@Override
	public boolean getValue(Activity activity) {
		for (DetailTypeWrapper dt : getDetails()) {
			// Only children edited in DetailView, plus Menu and CopyFrom, are read here. Other
			// children are skipped.
			if (dt.getActivityClass().equals(DetailView.class) 
					|| dt instanceof Menu
					|| dt instanceof CopyFrom) {
				dt.getValue(activity);
			}
		}
		return true;
	}
	/**
	 * Set the values of the children, then clear this outline's own value
	 */
	@Override
	public void setValue(Activity activity) {
		for (DetailTypeWrapper dt : getDetails()) {
			if (dt.getActivityClass().equals(DetailView.class) 
					|| dt instanceof Menu
					|| dt instanceof CopyFrom) {
				dt.setValue(activity);
			}
		}
		// The outline's own value stays empty; its text is derived from the children in
		// getValueText.
		value = "";
	}
	/**
	 * Get the review of the children
	 * Replace the name text view with the value text view.
	 */
	@Override
	public List<View> getReview(SherlockFragmentActivity activity) {
		List<View> ret = new ArrayList<View>();
		if (detailType.getPhone()) {
			//For testing
			Log.i(TAG, parent.getDetailType().getType() + " - " + getDetailType().getType() + " - " + getDetailType().getName());
			View row = getRowWithNameValue(activity); //Give the Outline an editable title
			//If the parent is a Multiple, it provides the header
			if (Multiple.class.isAssignableFrom(getParent().getClass())) {
				// The header replaces the name row entirely, so customizeReview is not applied in
				// this case.
				row = ((Outline) parent).header(activity,parent.getDetails().indexOf(this));
			} else {
				TextView name_tv = (TextView) row.findViewById(R.id.name);
				name_tv.setTextAppearance(activity, R.style.boldText);
				customizeReview(row);
			}
			ret.add(row);
			// Child reviews follow the header row as separate rows, not nested inside it.
			getChildReviews(activity,ret);
		}
		return ret;
	}
	/**
	 * Return the header view for Multiple sub classes
	 * @param activity
	 * @param index
	 */
	protected View header(Activity activity, int index) {
		return View.inflate(activity, R.layout.horizontal_line_thin, null);
	}
	/**
	 * Override this method to modify the review for this row
	 * @param row
	 */
	protected void customizeReview(View row) {
	}
	
	/**
	 * Just get my children's reviews and append them to the 
	 * list. They will not be in the Outline row itself.
	 * @param activity
	 * @param ret
	 */
	protected void getChildReviews(SherlockFragmentActivity activity, List<View> ret) {
		for (DetailTypeWrapper dw : getDetails()) {
			for (View view : dw.getReview(activity)) {
				ret.add(view);
			}
		}
	}
	/**
	 * Get the views for this row. If the value of the constraint display=3
	 * then we display all of the DetailTypeWrappers.
	 * 
	 */
	@Override
	public List<View> getViews(SherlockFragmentActivity activity) {
		List<View> ret;
		String s = detailType.findConstraint("display");
		// Only the exact string "3" selects displayAll; a missing or different value uses the
		// default views.
		if (s != null && s.equals("3")) {
			ret = displayAll(activity);
		} else {
			ret = super.getViews(activity);
		}
		// The footer is added in both branches.
		addFooter(activity, ret);
		return ret;
	}
	/**
	 * When display is "3" the review of all children is shown. For a display
	 * only outline that is just the review; otherwise the children's reviews
	 * are placed inside a single row which is clickable as a whole.
	 * @param activity
	 * @return
	 */
	private List<View> displayAll(SherlockFragmentActivity activity) {
		List<View> ret = new ArrayList<View>();
		// A display-only outline whose children are all blank yields an empty list.
		if (detailType.getDisplayOnly()) {
			if (!allBlank(activity)) {
				ret = getReview(activity);
			}
		} else if (detailType.getPhone()) {

			ViewGroup row =
					(ViewGroup) View.inflate(activity, R.layout.detail_edit_row_outline, null);

			setName(row);
			maybeAddIcon(activity, row);
			maybeAddInfo(row, activity);

			LinearLayout right =  (LinearLayout) row.findViewById(R.id.right);
			//We don't need the button that would normally be here.
			//The whole outline is clickable
			right.removeView(row.findViewById(R.id.button));
			right.setClickable(false);

			ImageView iv = (ImageView) row.findViewById(R.id.right_arrow);
			iv.setImageResource(R.drawable.go_next);
			row.setOnClickListener(getActivitySelectedListener());
			if (!allBlank(activity)) {
				for (View v : getReview(activity)) {
					//we want to get just the activitySelectedListener here
					v.findViewById(R.id.right).setClickable(false);
					row.addView(v);
				}
			}

			ret.add(row);
		}
		return ret;
	}

	/**
	 * Add any footer views that are appropriate
	 * @param activity
	 * @param ret
	 */
	protected void addFooter(Activity activity, List<View> ret) {
	}

	/**
	 * Any child at all that's required is enough
	 */
	@Override
	public String required(Activity activity) {
		// Returns the first non-null message in child order; an outline with no children returns
		// null.
		String ret = null;
		for (DetailTypeWrapper dw : getDetails()) {
			ret = dw.required(activity);
			if (ret != null) {
				break;
			}
		}
		return ret;
	}
	
	@Override
	public String required(Activity activity, DetailTypeWrapper upTo) {
		String ret;
		// Reaching upTo returns FOUND_UP_TO_DETAIL. Because any non-null result stops the loop,
		// the marker also ends the search in enclosing outlines.
		if (!this.equals(upTo)) {
			ret = null;
			for (DetailTypeWrapper dw : getDetails()) {
				ret = dw.required(activity,upTo);
				if (ret != null) {
					break;
				}
			}
		} else {
			ret = FOUND_UP_TO_DETAIL;
		}
		return ret;
	}
	
	@Override
	public String suggested() {
		String ret = null;
		for (DetailTypeWrapper dw : getDetails()) {
			ret = dw.suggested();
			if (ret != null) {
				break;
			}
		}
		return ret;
	}
	@Override
	protected int getIcon() {
		return R.drawable.ic_menu_more;
	}

	@Override
	public String getValueText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		String comma = "";
		for (DetailTypeWrapper dw : getDetails()) {
			String s = dw.getValueText(activity);
			// Null or blank child texts are skipped. For children "A", "" and "B" the result is
			// "A, B".
			if (s != null && !s.trim().equals("")) {
				sb.append(comma).append(s);
				comma = ", ";
			}
		}
		return sb.toString();
	}
}
