/*
 * One checkbox item in a select-many list, with nested sub-details shown beneath it while checked.
 * getViews inflates the row, binds the checkbox and the sub-detail views, and keeps value in step
 * with the checkbox as "YES" or "NO". setValue and getValue copy state between the checkbox and
 * value, passing it on to sub-details that use DetailView or are menus. getViews must run first,
 * because getValue reads the checkbox whenever value is set.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class SelectManyItem extends DetailTypeWrapper {
	public SelectManyItem(DetailType detailType) {
		super(detailType);

	}

	/**
	 * Set by getViews; setValue does nothing while it is null.
	 */
	CheckBox checkBox = null;

	@Override
	public String getValueText(Activity activity) {
		String text;
		// Unset or "NO" items give empty text; otherwise e.g. name "Dog" with sub-values "a" and
		// "b" gives "Dog [a ,b]".
		if (value == null || value.equals("NO")) {
			text = "";
		} else {
			StringBuilder sb = new StringBuilder();
			String comma = "";
			for (DetailTypeWrapper dtw : getDetails()) {
				sb.append(comma).append(dtw.getValueText(activity));
				comma = " ,";
			}
			String subDetailText = "";
			if (!sb.toString().equals("")) {
				subDetailText = " [" + sb.toString() + "]";
			}
			text = detailType.getName() + subDetailText;
		}
		return text;
	}

	public boolean getValue(Activity activity){
		boolean result;
		if (this.value == null) {
			result = false;
		} else {
			checkBox.setChecked(this.value.equals("YES"));

			for (DetailTypeWrapper dt : getDetails()) {
				// Only sub-details edited inline through DetailView, or menus, are refreshed.
				if (dt.getActivityClass().equals(
						com.selriria.library.activity.detail.DetailView.class)
						|| dt instanceof Menu) {

					dt.getValue(activity);
				}
			}
			result = true;
		}
		return result;
	}

	@Override
	public void setValue(Activity activity) {
		if (checkBox != null) {
			value = checkBox.isChecked() ? "YES" : "NO";
			for (DetailTypeWrapper dt : getDetails()) {
				if (dt.getActivityClass().equals(
						com.selriria.library.activity.detail.DetailView.class)
						|| dt instanceof Menu) {

					dt.setValue(activity);
				}
			}
		}
	}

	@Override
	public List<View> getViews(SherlockFragmentActivity activity) {
		View view = View.inflate(activity,
				R.layout.detail_select_many_row, null);

		checkBox = (CheckBox) view.findViewById(R.id.checkbox);

		// An unset value is initialised to "false" before the checkbox state is read from it.
		if (getValue() == null)
			setValue("false");

		checkBox.setChecked(Boolean.parseBoolean(getValue()));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Climbs two parents from the checkbox to the container holding
				// listDetailSelectMany, shows or hides the sub-details, and records "YES" or "NO".
				ViewGroup p = (ViewGroup) buttonView.getParent().getParent();

				ViewGroup vg = (ViewGroup) p
						.findViewById(R.id.listDetailSelectMany);
				vg.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				value = isChecked ? "YES" : "NO";
				if (isChecked)
					vg.requestFocus();

			}

		});
		TextView name = (TextView) view.findViewById(R.id.text1);
		name.setText(getDetailType().getName());
		// The name opens a description popup only when a description exists and is not the literal
		// "null".
		if (detailType.getDescription() != null && !detailType.getDescription().equals("null"))
		    name.setOnClickListener(makeDescriptionPopUp(activity));

		TextView subText = (TextView) view.findViewById(R.id.text2);
		if (getDetailType().getSubText() != null
				&& !getDetailType().getSubText().trim().equals(""))
			subText.setText(getDetailType().getSubText());
		else
			subText.setVisibility(View.GONE);
		ViewGroup vg = (ViewGroup) view.findViewById(R.id.listDetailSelectMany);
		for (DetailTypeWrapper dtw : getDetails()) {
			for (View v : dtw.getViews(activity))
				vg.addView(v);
		}

		// Sub-details start visible only if the checkbox starts checked.
		vg.setVisibility(checkBox.isChecked() ? View.VISIBLE : View.GONE);
		List<View> ret = new ArrayList<View>();
		ret.add(view);
		return ret;
	}

    /**
     * Builds a listener that shows the detail type's description in a dialog with an Ok button.
     */
    private View.OnClickListener makeDescriptionPopUp (final Activity activity) {
	    View.OnClickListener ret = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    builder.setMessage(detailType.getDescription())
		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				    dialog.dismiss();
				    }
				    });

		    AlertDialog alert = builder.create();
		    alert.show();
		}
	    };
	    return ret;
    }


}
