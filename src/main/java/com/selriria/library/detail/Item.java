/*
 * One selectable entry that counts as chosen when its value parses as true or equals "on"; in that
 * case its value text is the detail's name, and otherwise it is empty. Navigation is forwarded to
 * the parent, the entry reports itself as a last child, and under a Menu parent it opens
 * DetailList.
 */
package com.selriria.library.detail;

import android.app.Activity;

import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.domain.DetailType;

public class Item extends Wrapper {
	private boolean selected = false;
	
	public Item(DetailType detailType) {
		super(detailType);
	}

	@Override
	protected void determineActivity() {
		if (parent instanceof Menu) {
			this.activityClass = DetailList.class;
		}
	}
	
	@Override
	public void next(Activity current) {
		parent.next(current);
	}
	
	@Override
	public String getValueText(Activity activity) { 
		String ret = "";
		if (value != null && (Boolean.parseBoolean(value)|| value.equals("on"))) {
			ret = getDetailType().getName();
		}
		return ret;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	@Override
	protected boolean lastChild() {
		return true;
	}

}
