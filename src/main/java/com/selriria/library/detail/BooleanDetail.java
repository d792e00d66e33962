/*
 * Shows a detail type as a checkbox and stores its state as the string "YES" or "NO", with static
 * helpers converting between booleans and that form.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selriria.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

public class BooleanDetail extends DetailTypeWrapper {
    private CheckBox checkBox;

    public BooleanDetail(DetailType detailType) {
        super(detailType);

    }

    @Override
    public ViewGroup getRowWithName(Activity activity) {
        ViewGroup ret = super.getRowWithName(activity);
        // A new checkbox is created every time a row is built, so getValue and setValue act on the
        // most recently built row.
        checkBox = new CheckBox(activity);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        checkBox.setGravity(Gravity.LEFT);
        ((ViewGroup) ret.findViewById(R.id.right)).addView(checkBox);
        return ret;
    }

    @Override
    public boolean getValue(Activity activity) {
        boolean ret = true;
        // Loads the stored value into the checkbox only when the detail type's phone flag is set;
        // "YES" or "true" in any letter case ticks it. Returns false when the checkbox, the value
        // or the flag is missing.
        if (checkBox != null && value != null && detailType.getPhone()) {
            checkBox.setChecked(value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true"));
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void setValue(Activity activity) {
        if (checkBox != null) {
            value = value(checkBox.isChecked());
        }
    }

    public static String value(boolean b) {
        return b ? "YES" : "NO";
    }

    public static Boolean value(String s) {
        // Case-sensitive: only the exact string "YES" yields true, so "yes" or "true" give false.
        return s.equals("YES");
    }
}
