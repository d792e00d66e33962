/*
 * Holds a set of report ids chosen by checkboxes in a report list, stored in value as "[id1,id2]".
 * Loading saved details strips the brackets and splits on commas into ids, and getValue and
 * setValue rebuild value from ids. Checkbox listeners change ids directly, so value matches the
 * checkboxes only after setValue or getValue. Selecting a row does nothing, and getValueText lists
 * each referenced report's counter, or the raw id when that report is not found on disk.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selriria.R;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.xml.ReportParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ManyToMany extends ManyToOne {

	Set<String> ids = new HashSet<String>();
	
	public ManyToMany(DetailType detailType) {
		super(detailType);
	}
	
	@Override
	protected void setValue(Map<String, Detail> values, Report report) {
		super .setValue(values, report);
		if (value != null && !value.trim().equals("")) {
			// For example, "[4, 7]" becomes the ids "4" and "7"; entries are trimmed, and
			// duplicates collapse in the set.
			String[] parts = value.trim().substring(1, value.length() - 1).split(",");
			for (String part: parts) {
				ids.add(part.trim());
			}
		}
	}
		
	@Override
	public void setValue(Activity activity) {
		getValue(activity);
	}

	@Override
	public boolean getValue(Activity activity) {
		StringBuilder sb = new StringBuilder();
		String comma = "";
		sb.append("[");
		// HashSet order is unspecified, so the ids may appear in value in any order.
		for (String s : ids) {
			sb.append(comma).append(s);
			comma = ",";
		}
		sb.append("]");
		value = sb.toString();
		return true;
	}
	
	@Override
	public void tweakView(View view, final Report report) {
		CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
		cb.setVisibility(View.VISIBLE);
		// The box starts checked when the report's id is already in ids.
		cb.setChecked(ids.contains(report.getId().trim()));
		cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean b) {
				Log.i(TAG, compoundButton.isChecked() + ": " + report.getId());
				if (compoundButton.isChecked()) {
					ids.add(report.getId());
				} else {
					ids.remove(report.getId());
				}
			}
		});
	}

	@Override
	public void select(Report report, Activity activity) {
	}
	
	@Override
	public void toXML(StringBuilder ret) { toXML_(ret); }
	
	
	@Override
	public String getValueText(Activity activity) {
		ReportParser parser = new ReportParser();
		Reports reports = parser.getFullReportsFromDisk(activity, detailType.getRefersTo());
		
		StringBuilder sb = new StringBuilder();
		String cr = "";
		for (String s : ids) {
			Report report = reports.find(s);
			if (report != null) {
				sb.append(cr).append(report.getCounter());
			} else {
				sb.append(cr).append(s);				
			}
			cr = "\r\n";
		}
		return sb.toString();
	}
	
    @Override
    public void reset(Context context) {
    	super.reset(context);
        // Clears the selection after the inherited reset.
        ids = new HashSet<String>();
    }


}
