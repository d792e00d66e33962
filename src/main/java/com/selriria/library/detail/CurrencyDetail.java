/*
 * Decimal detail whose display text prefixes the value with a dollar sign, e.g. "12.50" shows as
 * "$12.50".
 */
package com.selriria.library.detail;

import android.app.Activity;

import com.selriria.library.domain.DetailType;

public class CurrencyDetail extends DecimalDetail {

    public CurrencyDetail(DetailType detailType) {
        super(detailType);
    }

    @Override
    public String getValueText(Activity activity) {
        // null, the string "null" and blank values all display as empty text.
        return value == null || value.equals("null") || value.trim().equals("") ? "" : "$" + value;
    }

}
