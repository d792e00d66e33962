/*
 * Adds a single-line text field to the right side of the named row and copies text between that
 * field and `value`. When the detail type's autoComplete constraint is "true", the field is an
 * AutoCompleteTextView. Its suggestions come from AutoCompleteParser, keyed by report type id,
 * detail type id and the typed text. Both value methods do nothing until getRowWithName has
 * created the field.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.xml.AutoCompleteParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StringDetail extends DetailTypeWrapper {
	public StringDetail(DetailType detailType) {
		super(detailType);
	}
	/**
	 * Replaced each time the row is built, so getValue and setValue act on the most recent field.
	 */
	EditText editText;
	/**
	 * Captured when the row is built and read by the filter, so filtering depends on
	 * getRowWithName having run first.
	 */
	ReportType reportType = null;
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup ret = super.getRowWithName(activity);
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		reportType = app.getReportType();
		String ac = detailType.findConstraint("autoComplete");
		if (ac != null && ac.equals("true")) {
			AutoCompleteTextView actv = new AutoCompleteTextView(activity);
			// The minChars constraint sets how many characters must be typed before suggestions
			// appear; it is used only when StringUtils.isNumeric accepts it, otherwise 1. Example:
			// "3" shows suggestions from the third character on.
			String s = detailType.findConstraint("minChars");
			int threshold = 1;
			if (s != null && StringUtils.isNumeric(s)) {
				threshold = Integer.parseInt(s);
			}
			actv.setThreshold(threshold);
			AutoCompleteAdapter adapter = new AutoCompleteAdapter(activity, android.R.layout.simple_dropdown_item_1line);
			actv.setAdapter(adapter);

			editText = actv;
		} else {
			editText = new EditText(activity);
		}
		
		// A weight of 1.0 lets the field take the remaining width of the right-hand container.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		editText.setLayoutParams(params);
		//To change a TextView so that there is automatic capitalization, we set the input type to TYPE_TEXT_FLAG_CAP_WORDS.
		if (detailType.getSubType() != null && 
				(detailType.getSubType().equals("capitalizeWords") || 
				detailType.getSubType().equals("userName"))) {
			// This sets CAP_WORDS as the only input type flag, for the subtypes capitalizeWords
			// and userName.
			editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		}
		editText.setSingleLine(true);
		ViewGroup right = (ViewGroup) ret.findViewById(R.id.right);
		right.addView(editText);
		return ret;
	}
	/**
	 * Returns false when there is no stored value or the field has not been built yet.
	 */
	public boolean getValue(Activity activity) {
		boolean ret = false;
		if (value != null && editText != null) {
			this.editText.setText(value);
			ret = true;
		}
		return ret;
	}
	/**
	 * An empty field stores "" rather than null.
	 */
	public void setValue(Activity activity) {
		if (editText != null) {
			this.value = this.editText.getText().toString();
		}
	}
	/**
	 * Keeps its own mData list and overrides getCount and getItem, so the dropdown shows only the
	 * latest filter results and ignores ArrayAdapter's internal list.
	 */
	public class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public String getItem(int index) {
			return mData.get(index);
		}

		Filter myFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					List<String> data = new AutoCompleteParser().get(AutoCompleteAdapter.this.getContext(), "" + reportType.getId(), "" + detailType.getId(), constraint.toString());
					filterResults.values = data;
					filterResults.count = data.size();
				}
				return filterResults;   
			}            
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence contraint, FilterResults results) {
				if (results != null && results.values != null) {
					mData = (List<String>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}};

			@Override
			public Filter getFilter() {
				return myFilter;
			}

			public AutoCompleteAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
			}

			private List<String> mData = new ArrayList<String>();
	}
}
