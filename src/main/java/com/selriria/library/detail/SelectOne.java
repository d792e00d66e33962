/*
 * Lets the user pick one child entry from this wrapper's details list and records the chosen
 * child's detail type id in `selection`. That id is mapped back to a list position for the Select
 * activity. On commit, the chosen child's defaults are pushed into other fields of the working
 * report type. The same selection drives the display text, the required and suggested checks, and
 * the XML output, which nests the chosen child's own details. List rows and review rows show the
 * chosen child's icon when it has one.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.Select;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Default;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectOne extends ActivityDetailTypeWrapper {
		
	public SelectOne (DetailType detailType) {
		super(detailType);
		this.activityClass = Select.class;
	}
	/**
	 * Stores the id of the tapped child's detail type, not the position, so the choice survives
	 * reordering. Subclasses override this to keep the choice elsewhere.
	 */
	protected void saveSelection(Activity activity, int position) {
		long id = this.details.get(position).getDetailType().getId();
		this.selection = id;
	}
	/**
	 * In wizard mode the flow moves on to the next detail; otherwise the activity is finished and
	 * control returns to the screen that opened it.
	 */
	public void select(int position, Activity activity, View view) {
		saveSelection(activity, position);
		if (this.wizard) {
			this.next(activity);
		} else {
			activity.finish();
		}
	}
	/**
	 * Linear scan over the children. It returns -1 when the selection is null or negative, or when
	 * no child has that id. Example: selection 42 with child ids [10, 42] returns 1.
	 */
	private int findSelectionPosition() {
		int ret = -1;
		if (this.selection == null || this.selection >= 0 == false) {
			return ret;
		}
		int i = 0;
		for (DetailTypeWrapper dw : this.details) {
			if (this.selection.equals(dw.getDetailType().getId())) {
				return i;
			}
			i++;
		}
		return ret;
	}
	/**
	 * Only a Select activity can show the selection; any other activity, or no selection, gives
	 * false. An id that matches no child is passed on as position -1.
	 */
	public boolean getValue(Activity activity) {
		Log.i(TAG, "getValue");
		boolean ret = false;
		if (this.selection != null && activity instanceof Select) {
			((Select)activity).setSelection(findSelectionPosition());
			ret  = true;
		}
		return ret;
	}
	/**
	 * Defaults are applied only when the selected child carries at least one.
	 */
	public void setValue(Activity activity) {		
		Log.d(TAG, "selection:" + this.selection);
		DetailTypeWrapper sw = getSelectionWrapper();
		if (sw != null) {
			if (sw.getDetailType().getDefaults().size() > 0) {
				setDefaults(activity, sw);	
			}
		}
	}
	/**
	 * Each Default's field is parsed as a detail type id and looked up in the working report type;
	 * ids that are not found are skipped. Selector fields receive the default value parsed as a
	 * selection id, and other fields receive the raw string. A non-numeric field, or a non-numeric
	 * value for a selector, makes Long.parseLong throw, and the remaining defaults are not
	 * applied.
	 */
	protected void setDefaults(Activity activity, DetailTypeWrapper dtw) {
		
		Log.i(TAG, "got defaults!");
		AppOrderApplication app = (AppOrderApplication)activity.getApplication();
		for (Default default_ : dtw.getDetailType().getDefaults()) {
			Log.i(TAG, String.format("%s : %s", default_.getField(), default_.getValue()));
			Long id = Long.parseLong(default_.getField());
			DetailTypeWrapper field = app.getWorkingReportType().getDetails().findDetailTypeById(id);
			if (field != null) {
				if (field.isSelector()) {
					Log.i(TAG, 	"selection: " + field.getDetailType().getName());
					Long sid = Long.parseLong(default_.getValue());
					field.setSelection(sid);
				} else {
					Log.i(TAG, 	"value: " + field.getDetailType().getName());
					field.setValue(default_.getValue());
				}
			}
		}
	}
	protected DetailTypeWrapper getSelectionWrapper() {
		DetailTypeWrapper ret = null;
		int position = findSelectionPosition();
		if (position >= 0) {
			ret = this.details.get(position);
		}
		return ret;
	}
	/**
	 * Returns an empty string both when nothing is selected and when the stored id matches no
	 * child.
	 */
	protected String getSelectionName() {
		String ret;
		if (getSelection() == null) {
			ret = "";
		} else {
			DetailTypeWrapper sel = getSelectionWrapper();
			if (sel == null) {
				ret = "";
			} else {
				ret = sel.getDetailType().getName();
			}
		}
		return ret;
	}
	public String getValueText(Activity activity) {
		return getSelectionName();
	}
	/**
	 * Returns null when the field is satisfied; a null or negative selection counts as empty when
	 * the type is required.
	 */
	public String required(Activity activity) {
		String ret = null;
		
		if (detailType.getRequired() && (selection==null || selection<0)) {
			ret = String.format("%s is required.", detailType.getName() );
		}
		return ret;
	}
	/**
	 * The suggestion is offered only while nothing is selected and only when it is non-blank.
	 */
	public String suggested() {
		String ret = null;
		if (detailType.getSuggested() != null && detailType.getSuggested().trim().equals("") == false ) {
			if (selection==null || selection<0) {
				ret = detailType.getSuggested();
			}
		}
		return ret;
	}
	/**
	 * The selection attribute is -1 when nothing valid is chosen, for example <Detail
	 * detailType="5" selection="-1"></Detail>. Otherwise only the chosen child's details are
	 * serialized inside the element, not those of the other choices.
	 */
	public void toXML(StringBuilder ret) {
		long sel = -1;
		if (this.getSelectionWrapper() != null) {
			sel = this.getSelectionWrapper().getDetailType().getId();
		}
		ret.append(String.format("<Detail detailType=\"%d\" selection=\"%d\">", getDetailType().getId(), sel));
		if (sel >= 0) {
			for (DetailTypeWrapper dw : this.getSelectionWrapper().getDetails()) {
				dw.toXML(ret);
			}		
		}
		ret.append("</Detail>");
	}
	protected int getIcon() {
		return R.drawable.ic_menu_more;
	}
	/**
	 * The icon file is resolved under the "icons" folder through Utilities.createFile. A null or
	 * blank name sets the view to GONE so it takes no space in the row.
	 */
	private void setIcon(Activity activity, ImageView iv, DetailTypeWrapper dtw) {
		iv.setVisibility(View.VISIBLE);
		if (dtw.getDetailType().getIconFileName() != null && 
				dtw.getDetailType().getIconFileName().trim().equals("") == false) {
			String path = Utilities.createFile(activity, "icons", dtw.getDetailType().getIconFileName());

			iv.setImageBitmap(BitmapFactory.decodeFile(path));
		} else {
			iv.setVisibility(View.GONE);
		}		
	}
	public int getCount(Activity activity) {
		return getDetails().size();
	}

	public Object getItem(Activity activity, int i) {
		return getDetails().get(i);
	}

	/**
	 * A new row is inflated on every call. When a child has no sub-text, the second line keeps
	 * whatever the layout defines. Rows at even positions get a transparent background and odd
	 * ones get 0x10000000, a faint black with alpha 0x10, giving alternating stripes.
	 */
	public View getView(Activity activity, int i) {
		View ret = View.inflate(activity, R.layout.detail_select_row, null);
        ImageView iv = (ImageView) ret.findViewById(R.id.icon);
        setIcon(activity, iv, getDetails().get(i));
        TextView tv = (TextView) ret.findViewById(R.id.text1);
        tv.setText(getDetails().get(i).getDetailType().getName());
        tv = (TextView) ret.findViewById(R.id.text2);
		if (this.getDetails().get(i).getDetailType().getSubText() != null) {
			tv.setText(this.getDetails().get(i).getDetailType().getSubText());
		}
		ViewGroup ll = (ViewGroup)ret.findViewById(R.id.detailSelectLayout);
		if (i % 2 == 0) {
			ll.setBackgroundColor(0);
		} else {
			ll.setBackgroundColor(0x10000000);
		}
		return ret;
	}
	/**
	 * With no selection the row's icon is left as it is.
	 */
	public void maybeAddIcon(Activity activity, ViewGroup row) {
		DetailTypeWrapper sel = getSelectionWrapper();
		if (sel != null) {
			ImageView iv = (ImageView)row.findViewById(R.id.icon);
			setIcon(activity, iv, sel);
		}
	}
	/**
	 * With no selection the superclass review is used. Otherwise the named row gets the selected
	 * child's icon followed by its name in black on the right side.
	 */
	public List<View> getReview(SherlockFragmentActivity activity) {
		ViewGroup row;
		List<View> ret;
		DetailTypeWrapper sel = getSelectionWrapper();
		if (sel == null) {
			ret = super.getReview(activity);
		} else {
			row = getRowWithName(activity);
			ViewGroup right = (ViewGroup) row.findViewById(R.id.right);
			ImageView iv = new ImageView(activity);
			iv.setPadding(0, 0, 7, 7);
			iv.setAdjustViewBounds(true);
			setIcon(activity, iv, sel);
			right.addView(iv);
			TextView tv = new TextView(activity);
			tv.setText(getValueText(activity));
			tv.setTextColor(Color.BLACK);
			right.addView(tv);
			ret = new ArrayList<View>();
			ret.add(row);
		}
		return ret;
	}
	/**
	 * After the superclass load, a string value is used as a fallback selection id when none was
	 * set. A non-numeric value is ignored and selection stays null.
	 */
	protected void setValue(Map<String, Detail> values, Report report) {
		Log.i(TAG, "setValue2");
		super.setValue(values, report);
		if (selection == null && value != null) {
			try {
				selection = Long.parseLong(value);
			} catch (Exception e) {			
			}	
		}
	}
	/**
	 * setDefaults checks this flag to route a default into setSelection instead of setValue.
	 */
	public boolean isSelector() {
		return true;
	}
	/**
	 * Class.toString gives "class " followed by the full class name, so log lines carry that
	 * prefix.
	 */
	private static final String TAG = SelectOne.class.toString();
}
