package com.selriria.library.activity.detail;

import android.util.Log;

import com.selriria.library.detail.ManyToOne;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;

/**
 * SelectRecord for a detail with filterFrom: only the records that refer to the
 * record chosen in the filterFrom field
 */
public class SelectRecord2 extends SelectRecord {
	private static final String TAG = SelectRecord2.class.toString();

	@Override
	protected Reports filter(Reports records, String autoCompleteText) {
		Reports ret = super.filter(records, autoCompleteText);
		ManyToOne from = detail.findFilterFrom();
		// With no filterFrom field, or none chosen there yet, the records stay as the text filter
		// left them.
		if (from != null && from.getId() != null) {
			Log.i(TAG, "filter from " + from.getDetailType().getName() + ": " + from.getId());
			Reports filtered = new Reports();
			for (Report r : ret.getReports()) {
				// Only records that refer to the chosen record's id are kept.
				if (r.findRefersTo(from.getId()) != null) {
					filtered.getReports().add(r);
				}
			}
			ret = filtered;
		}
		return ret;
	}
}
