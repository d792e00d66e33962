/*
 * Renders a heading row that shows only the detail type's name. It holds no value: getValue always
 * returns false and setValue does nothing.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

public class Title extends DetailTypeWrapper {
	public Title(DetailType detailType) {
		super(detailType);
	}

	public boolean getValue(Activity activity) {
		return false;
	}

	public void setValue(Activity activity) {
	}
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_title_row, null);
		TextView name = (TextView)row.findViewById(R.id.name);
		name.setText(detailType.getName());
		return row;
	}
}
