/*
 * Number detail whose text field also accepts a decimal point; it changes only the input type of
 * the editor built by the parent.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;

import com.selriria.library.domain.DetailType;

public class DecimalDetail extends NumberDetail {
    public DecimalDetail(DetailType detailType) {
        super(detailType);
    }

    @Override
    public ViewGroup getRowWithName(Activity activity) {
        super.getRowWithName(activity);
        ViewGroup ret = super.getRowWithName(activity);
        // editText belongs to the most recently built row, the one returned here, so the decimal
        // input type applies to that row.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return ret;
    }
}
