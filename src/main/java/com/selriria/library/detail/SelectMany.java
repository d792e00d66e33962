/*
 * Outline whose children are checkbox items; its value text is the joined values text of its
 * children. toXML writes a Detail element tagged with the detail type id and includes only
 * children whose value is "YES" or "on". The review shows one name/value row, and only when the
 * detail type's phone flag is set. getChildReviews adds nothing, so no per-child review rows
 * appear.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class SelectMany extends Outline {

	private final static String TAG = SelectMany.class.toString();

	public SelectMany(DetailType detailType) {
		super(detailType);
	}

	@Override
	public String getValueText(Activity activity) {
		return getValuesText(activity);
	}

	@Override
	public String getValueTextPlusDescription(Activity activity) {
		return getValuesTextPlusDescription(activity);
	}

	@Override
	public void toXML(StringBuilder ret) {
		ret.append(String.format("<Detail detailType=\"%d\">",
				getDetailType().getId()));
		for (DetailTypeWrapper w : getDetails()) {
			// Children whose value is null or anything else, e.g. "NO", are left out.
			if (w.getValue() != null && (w.getValue().equals("YES") || w.getValue().equals("on")))
				w.toXML(ret);
		}
		ret.append("</Detail>");
	}

    protected void getChildReviews(SherlockFragmentActivity activity, List<View> ret) {
        return;
    }

	@Override
	public List<View> getReview(SherlockFragmentActivity activity) {
		List<View> ret = new ArrayList<View>();
		if (detailType.getPhone()) {
			ViewGroup row = getRowWithNameValue(activity);
			maybeAddIcon(activity, row);
			TextView value = (TextView) row.findViewById(R.id.value);
			value.setText(getValueText(activity));

			ret.add(row);
		}
		return ret;
	}
}
