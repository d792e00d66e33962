/*
 * List adapter that draws the reports held by the application's working report type for one report
 * type id. It keeps no list of its own and reads that shared list from the application on every
 * call, so reports appended elsewhere appear on the next refresh. getView chooses one of three row
 * builders from the report type's settings. Each builder fills the text fields, stripes alternate
 * rows and loads a photo: from a URL through the drawable manager when the report has a main
 * photo, otherwise from the locally held full report.
 */
package com.selriria.library.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.utility.Utilities;

public class ReportAdapter extends BaseAdapter {
	private String reportTypeId;
	private SherlockFragmentActivity activity;
	
	/**
	 * A null id falls back to the id of the working report type's current report type, turned into
	 * a string by concatenation.
	 */
	public ReportAdapter(SherlockFragmentActivity activity, String reportTypeId) {
		this.activity = activity;
		this.reportTypeId = reportTypeId;
		if (reportTypeId == null) {
			AppOrderApplication app = (AppOrderApplication) activity.getApplication();
			this.reportTypeId = app.getWorkingReportType().getReportType(activity).getId() + "";
		}
	}

	@Override
	public int getCount() {
		// Returns 0 when either the working report type for this id or its reports container is
		// missing, so the list draws empty instead of failing.
		int cnt = 0;
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();        
        if (app.getWorkingReportType(reportTypeId) != null  && app.getWorkingReportType(reportTypeId).getReports() != null) {
        	cnt = app.getWorkingReportType(reportTypeId).getReports().getReports().size();
        }
        return cnt;
	}

	@Override
	public Object getItem(int i) {
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();        
        // Reads straight from the shared list, so the index lines up with what getCount counted.
        return app.getWorkingReportType(reportTypeId).getReports().getReports().get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids move when reports are inserted ahead of a row.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		// Style wins over titles. For example, style "Large Photo" gives the large row even when
		// list field titles are set, while a null style with titles of only spaces (blank after
		// trim) gives the small row.
		String style = app.getWorkingReportType(reportTypeId).getReportType(activity).getMobileListStyle();
		ReportType rt = app.getWorkingReportType(reportTypeId).getReportType(activity);
		if (style != null && style.equals("Large Photo")) {
			return getLargeView(i, view, viewGroup);
		} else {
			if (rt.getListFieldsTitles() != null && !rt.getListFieldsTitles().trim().equals("")) {
				return getCustomView(i, view, viewGroup);
			} else {
				return getSmallView(i, view, viewGroup);
			}
		}
	}

	/**
	 * Slots filled in order by customFields, indexed by its counter k, so non-empty detail texts
	 * are packed into the first slots whatever field index they came from.
	 */
	private int[] LINES = new int[] {
			R.id.line1,
			R.id.line2,
			R.id.line3,
			R.id.line4,
	};

	/**
	 * Title slots that run in parallel with LINES: a title at TITLES[k] labels the text at
	 * LINES[k].
	 */
	private int[] TITLES = new int[] {
		R.id.title1,
			R.id.title2,
			R.id.title3,
			R.id.title4,
	};
	
	/**
	 * The recycled view argument is ignored; a fresh report_custom row is inflated on every call.
	 */
	private View getCustomView(int i, View view, ViewGroup viewGroup) {
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();        
        Report report = app.getWorkingReportType(reportTypeId).getReports().getReports().get(i);
        
        View ret = View.inflate(activity, R.layout.report_custom, null);
        if (app.getWorkingReportType(reportTypeId).getReports() != null) {
        	customFields(ret, report);

	        ViewGroup ll = (ViewGroup) ret.findViewById(R.id.detailSelectLayout);
	        // Even positions stay transparent and odd ones get a black with alpha 0x10, which
	        // gives the list alternating stripes.
	        if (i % 2 == 0) {
	        	ll.setBackgroundColor(Color.TRANSPARENT);
	        } else {
	        	ll.setBackgroundColor(0x10000000);
	        }

	        ImageView iv = (ImageView) ret.findViewById(R.id.detailSelectIcon);
	        
	        // The image is cleared before any fetch starts, and fetchDrawableOnThread is handed
	        // the view to fill later; the size argument here is 90, against 640 in the large row.
	        iv.setImageDrawable(null);
	        if (report.hasMainPhoto()) {	        
		        app.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(activity, 90), iv, false);
	        } else {
	        	// With no remote photo, falls back to the locally stored full report's photo, and
	        	// hides the whole icon area if that is missing too; in both of these cases no
	        	// download is pending, so the spinner is hidden.
	        	Report r = app.getWorkingReportType(reportTypeId).getFullReport(report.getId()); 
	        	if (r != null && r.getMainPhotoLocal() != null) {
	        		iv.setImageDrawable(r.getMainPhotoLocal());
	        	} else {
	        		ret.findViewById(R.id.iconLayout).setVisibility(View.GONE);
	        	}
	        	ret.findViewById(R.id.row_spinner).setVisibility(View.GONE);
	        }
        }
		return ret;
	}

	/**
	 * Same flow as getCustomView, but it inflates report_row and fills it through defaultFields.
	 */
	private View getSmallView(int i, View view, ViewGroup viewGroup) {
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();        
        Report report = app.getWorkingReportType(reportTypeId).getReports().getReports().get(i);
        
        View ret = View.inflate(activity, R.layout.report_row, null);
        if (app.getWorkingReportType(reportTypeId).getReports() != null) {
        	defaultFields(ret, report);

	        ViewGroup ll = (ViewGroup) ret.findViewById(R.id.detailSelectLayout);
	        if (i % 2 == 0) {
	        	ll.setBackgroundColor(Color.TRANSPARENT);
	        } else {
	        	ll.setBackgroundColor(0x10000000);
	        }

	        ImageView iv = (ImageView) ret.findViewById(R.id.detailSelectIcon);
	        
	        iv.setImageDrawable(null);
	        if (report.hasMainPhoto()) {	        
		        app.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(activity, 90), iv, false);
	        } else {
	        	Report r = app.getWorkingReportType(reportTypeId).getFullReport(report.getId()); 
	        	if (r != null && r.getMainPhotoLocal() != null) {
	        		iv.setImageDrawable(r.getMainPhotoLocal());
	        	} else {
	        		ret.findViewById(R.id.iconLayout).setVisibility(View.GONE);
	        	}
	        	ret.findViewById(R.id.row_spinner).setVisibility(View.GONE);
	        }
        }

		return ret;
	}

	/**
	 * Throughout, a string counts as missing when it is null, the literal "null" or blank after
	 * trimming.
	 */
	private void defaultFields(View ret, Report report) {
        TextView tvCounter = (TextView) ret.findViewById(R.id.text1);
        tvCounter.setText(String.format("%s", report.getCounter()));

        TextView tvStatus = (TextView) ret.findViewById(R.id.text2);

        TextView tvType = (TextView) ret.findViewById(R.id.reportType);
        // With no type, the status shows alone; with a type, the type gets its own view and the
        // status is wrapped in parentheses, e.g. type "Pothole" and status "Open" give "Pothole"
        // and "(Open)".
        if (report.getType() == null || report.getType().equals("null") || report.getType().trim().equals("")) {
        	tvStatus.setText(String.format("%s", report.getStatus()));
        } else {
        	tvType.setText(String.format("%s", report.getType()));
        	tvStatus.setText(String.format("(%s)", report.getStatus()));
        }        

        TextView tvAddress = (TextView) ret.findViewById(R.id.text3);
        // addr stays "" for any missing address, so the next check hides the address view.
        String addr = "";
        if (report.getAddress() != null && !report.getAddress().equals("null") && !report.getAddress().trim().equals("")) {
        	addr = report.getAddress();
        }
        if (addr == null || addr.equals("null") || addr.trim().equals("")) {
        	tvAddress.setVisibility(View.GONE);
        } else {
        	tvAddress.setText(addr);
        }

        TextView tvDate = (TextView) ret.findViewById(R.id.text4);
        if (report.getDateCreated() == null || report.getDateCreated().equals("null") || report.getDateCreated().trim().equals("")) {
        	tvDate.setVisibility(View.GONE);	
        } else {
        	tvDate.setText(String.format("%s", Utilities.niceDate(report.getDateCreated())));        
        }

        ImageView ivStatus = (ImageView) ret.findViewById(R.id.statusIcon);
        // A null status icon hides its view rather than leaving an empty gap.
        Drawable statusIcon = FieldOfficerCore.getStatusIcon(activity, report);
        if (statusIcon != null) {
        	ivStatus.setImageDrawable(FieldOfficerCore.getStatusIcon(activity, report));
        } else {
        	ivStatus.setVisibility(View.GONE);
        }
	}

	/**
	 * Puts the counter in the title view, then walks the four detail fields. For example, texts
	 * ["A", null, "B", ""] with titles ["T0", "T1", "", "T3"] put "T0:" and "A" in slot 0 and "B"
	 * in slot 1 with its title view untouched, leaving k at 2.
	 */
	private void customFields(View ret, Report report) {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		ReportType rt = app.getWorkingReportType(reportTypeId).getReportType(activity);
		
        TextView tvCounter = (TextView) ret.findViewById(R.id.title);
        tvCounter.setText(String.format("%s", report.getCounter()));
		int k = 0;
		for (int j = 0; j < 4; j++) {
	        if (report.getDetailText(j) != null && !report.getDetailText(j).equals("null")  && !report.getDetailText(j).trim().equals("")) {
	        	if (rt.getListFieldsTitle(j) != null && !rt.getListFieldsTitle(j).trim().equals("")) {
	        		TextView title_tv = (TextView) ret.findViewById(TITLES[k]);
		            title_tv.setText(String.format("%s:", rt.getListFieldsTitle(j)));        	
	        		title_tv.setVisibility(View.VISIBLE);
	        	}
	        	TextView tvLine = (TextView) ret.findViewById(LINES[k]);
	            // Formatting with %s calls toString on the parsed HTML, so tags are removed but no
	            // styling is kept.
	            tvLine.setText(String.format("%s", Html.fromHtml(report.getDetailText(j))));        	
	        	tvLine.setVisibility(View.VISIBLE);
	        	k++;
	        }
		}
		// When no detail line was shown, the report type fills the first line so the row is not
		// blank.
		if (k == 0 && report.getType() != null && !report.getType().equals("null") && !report.getType().trim().equals("")) {
			TextView tvLine = (TextView) ret.findViewById(LINES[0]);
            tvLine.setText(String.format("%s", Html.fromHtml(report.getType())));        	
        	tvLine.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates report_row_large_photo, then shows the title and detail lines through customFields
	 * with a wider photo underneath.
	 */
	private View getLargeView(int i, View view, ViewGroup viewGroup) {
        View ret = View.inflate(activity, R.layout.report_row_large_photo, null);
        
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();        
        
        if (app.getWorkingReportType(reportTypeId).getReports() != null) {
	        Report report = app.getWorkingReportType(reportTypeId).getReports().getReports().get(i);
	        
	        TextView tvCounter = (TextView) ret.findViewById(R.id.title);
	        tvCounter.setText(String.format("%s", report.getCounter()));

			customFields(ret, report);

	        ImageView iv = (ImageView) ret.findViewById(R.id.image);
	        iv.setImageDrawable(null);
	        
	        if (report.hasMainPhoto()) {	        
		        app.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(activity, 640), iv, false);
	        } else {
	        	Report r = app.getWorkingReportType(reportTypeId).getFullReport(report.getId()); 
	        	if (r != null && r.getMainPhotoLocal() != null) {
	        		iv.setImageDrawable(r.getMainPhotoLocal());
	        	} else {
	        		// Only the image is hidden here, since this layout has no separate icon area.
	        		iv.setVisibility(View.GONE);
	        	}
	        	ret.findViewById(R.id.row_spinner).setVisibility(View.GONE);
	        }
        }
        
		return ret;
	}

	public String getReportTypeId() {
		return reportTypeId;
	}

	/**
	 * Changes which working report type every later call reads from.
	 */
	public void setReportTypeId(String reportTypeId) {
		this.reportTypeId = reportTypeId;
	}

}
