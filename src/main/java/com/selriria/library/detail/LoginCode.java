/*
 * Single-line code entry: the keyboard's send action stores the text, validates it, and on success
 * selects an entry of the Menu that follows this detail in the parent's list. required accepts the
 * code only if its lowercase form equals a child detail type's name, and it remembers that child's
 * value as the menu entry name. next then selects the menu item with that name.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.selriria.library.domain.DetailType;

public class LoginCode extends StringDetail {

	private String selName;
	
	public LoginCode(DetailType detailType) {
		super(detailType);
	}

	@Override
	public ViewGroup getRowWithName(final Activity activity) {
		ViewGroup ret = super.getRowWithName(activity);
		editText.setMaxLines(1);
		editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEND) {
		        	setValue(activity);
		        	if (proceed(activity)) {
						next(activity);		        		
		        	}
		        }
		        return true;
		    }
		});
		return ret;
	}

	@Override
	public String required(Activity activity) {
		String ret = null;
		if (value != null) {
			String sel = null;
			for (DetailType dt : detailType.getDetailTypes()) {
				// The input is lowercased but names are compared as stored, so "ABC" matches a
				// child named "abc" but not one named "ABC".
				if (dt.getName().equals(value.toLowerCase())) {
					sel = dt.getName();
					selName = dt.getValue();
					break;
				}				
			}
			if (sel == null) {
				ret = "Invalid code";
			}
		} else {
			ret = "Invalid code";
		}
		return ret;
	}
	
	@Override
	public void next(Activity current) {
		// Expects the detail after this one in the parent to be a Menu, and uses selName from the
		// last successful required call. If no menu item has that name, i ends equal to the list
		// size and nothing is selected.
		int me = parent.getDetails().indexOf(this);
		Menu menu = (Menu)parent.getDetails().get(me+1);
		int i = 0;
		for (DetailType dt : menu.getDetailType().getDetailTypes()) {
			if (dt.getName().equals(selName)) {
				break;
			}
			i++;
		}
		if (i<menu.getDetailType().getDetailTypes().size()) {
			menu.select(i, current, null);
		}
	}
	
}
