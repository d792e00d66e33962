/*
 * A detail that stays in the detail tree but adds nothing to the screen, because getViews returns
 * an empty list.
 */
package com.selriria.library.detail;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class HiddenDetail extends Wrapper {

	public HiddenDetail(DetailType detailType) {
		super(detailType);
	}

	@Override
	public List<View> getViews(SherlockFragmentActivity activity) {
		return new ArrayList<View>();
	}
}
