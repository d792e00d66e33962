package com.selriria.library.detail;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.detail.interfaces.ReturnToProcess;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;

import java.util.ArrayList;
import java.util.List;

/**
 * A OneToMany detail type represents a repeating part of a report. It 
 * allows the user to enter a series of detail items that are in a repeating pattern.
 * 
 * The user enters those details in a temporary report which is exclusively used just to get
 * the user input. That input is then copied into the parent detail.
 */
public class OneToMany extends Multiple {
	private static final String TAG = OneToMany.class.toString();
	
	/**
	 * Initialize the one to many by loading the report type it refers to.
	 * @param detailType
	 * @param activity
	 */
	public OneToMany(DetailType detailType, Activity activity) {
		super(detailType);
		// The activity may be null; reportType then stays null until customizeView loads it.
		if (activity != null) {
			AppOrderApplication app = (AppOrderApplication) activity.getApplication();
			reportType = app.getReportType(detailType.getRefersTo(), activity);
			detailType.setDetailTypes(reportType.getDetailType().getDetailTypes());
		}
	}
	//The report type from which we get our detail type
	ReportType reportType = null;
	
	@Override
	public void customizeView(SherlockFragmentActivity activity) {
		// Loads the report type lazily when this was constructed without an activity.
		if (reportType == null) {
			AppOrderApplication app = (AppOrderApplication) activity.getApplication();
			reportType = app.getReportType(detailType.getRefersTo(), activity);
			//The report type's detail type contains the children
			detailType.setDetailTypes(reportType.getDetailType().getDetailTypes());
		}
		super.customizeView(activity);
	}
	/**
	 * Override getViews to return the summaries only while creating; otherwise
	 * no views are returned.
	 */
	@Override
	public List<View>getViews(SherlockFragmentActivity activity) {
		// The summaries are shown as views only while creating. Otherwise this detail appears only
		// through getReview.
		return creating ? super.getViews(activity) : new ArrayList<View>();
	}
	/**
	 * Generate the title bar with an optional edit icon.
	 * @param activity
	 * @param index
	 * @return
	 */
	@Override
	protected View header(final Activity activity,final int index) {
		View v = View.inflate(activity, R.layout.horizontal_edit_line, null);
		View button = v.findViewById(R.id.editButton);
		//without an instance index there is nothing to edit, so hide the button
		if (index < 0) {
			button.setVisibility(View.GONE);
		}
		
		// The listener is attached even when the button is hidden. With a negative index, edit
		// logs the failed lookup and returns.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click " + index);
				edit(activity, index);
			}
		});
		return v;
	}
	/**
	 * The user has clicked on the edit button for a summary. This method will
	 * create a temporary report which holds the details of the item selected
	 * and then allow the user to change those details if desired. The temporary
	 * report records the current report as its owning report.
	 * 
	 * @param activity
	 * @param index
	 */
	private void edit(final Activity activity,final int index) {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		// Keep the current work unit before switching, because setWorkingReportType changes what
		// getWorkingReportType returns. It becomes the return target.
		WorkingReportType wrt = app.getWorkingReportType();
		MultipleInstance sel;
		Log.d(TAG, "Index: " + index);
		// Any failure to fetch or cast the instance is logged and aborts the edit without opening
		// anything.
		try{ 
			sel = (MultipleInstance) instances.get(index);
		} catch (Throwable t) {
			Log.e(TAG, "Stacktrace: " + Log.getStackTraceString(t));
			return;
		}
		Report r = new Report();
		// Reusing the instance's report id ties the temporary report to the selected item.
		r.setId(sel.getReportId());
		r.setReportType(reportType.getId().toString());
		r.setOwningReport(app.getWorkingReportType().getReportType(activity).getId().toString());
		DetailTypeWrapper dtw = DetailTypeWrapper.factory(reportType.getDetailType(),false);
		dtw.setDetails(sel.getDetails());
		r.setDetailWrappers(dtw);
		
		// This must run before getWorkingReportType is called again, so that newWrt is the
		// referred report type's work unit.
		app.setWorkingReportType(reportType.getId().toString());
		
		WorkingReportType newWrt = app.getWorkingReportType();
		newWrt.setReport(r);
		newWrt.start();
		newWrt.setReturnTo(wrt);
		// There is no return process, so finishing an edit never appends a new instance the way
		// add_ does.
		newWrt.setReturnToProcess(null);
		newWrt.setDetails(r.getDetailWrappers());
		newWrt.setCurrent(r.getDetailWrappers());
		newWrt.getCurrent().start(activity);
	}
	/**
	 * Return the summaries with an Add button in a nice list
	 */
	@Override
	public List<View> getReview(final SherlockFragmentActivity activity) {
		List<View> ret = super.getReview(activity);

		View addButton = View.inflate(activity, R.layout.list_add_button, null);
		TextView tv = (TextView) addButton.findViewById(R.id.addText);
		tv.setVisibility(View.VISIBLE);
		tv.setText("Add " + detailType.getName()); //$NON-NLS-1$
		ImageButton ib = (ImageButton) addButton.findViewById(R.id.addButton);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				add_(activity);
			}
		});
		ret.add(addButton);
		return ret;
	}

	/**
	 * The user has indicated that he wants to add another instance.
	 * This method sets up the temporary report so that the detail type
	 * will be processed, records the current report as an owner and
	 * starts the new report to get the user input. When the user is
	 * complete createProcess adds the new instance.
	 * 
	 * @param activity
	 */
	private void add_(final SherlockFragmentActivity activity) {
		Log.i(TAG, "add");
		//Save the current work unit on the return to stack and switch to the referred report type
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		WorkingReportType wrt = app.getWorkingReportType();
		// This switches to the referred report type. The old work unit was captured just above.
		app.setWorkingReportType(detailType.getRefersTo());
		WorkingReportType newWrt = app.getWorkingReportType();
		newWrt.setReturnTo(wrt);
		newWrt.setReturnToProcess(createProcess);
		// Null details make the new report start empty, not with an earlier item's values.
		newWrt.setDetails(null);
		// The owners chain is the outer unit's owners followed by its own report, innermost last,
		// so nested one-to-manys keep their full ancestry.
		newWrt.clearOwners();
		for (Report r : wrt.getOwners()) {
			newWrt.getOwners().add(r);
		}
		newWrt.getOwners().add(wrt.getReport());
		
		//Start the new report
		new FieldOfficerCore(activity).startNewReport(activity);
	}
	
	/**
	 * This runs when the temporary work unit finishes. It copies the details
	 * of the temporary work unit into a new instance of this detail in the
	 * given report. When the user finishes the value will be displayed
	 * in the review
	 */
	ReturnToProcess createProcess = new ReturnToProcess() {
		@Override
		public void doIt(AppOrderApplication app, Report report) {
			// This reads the values entered in the temporary unit, which the app's working report
			// type must still refer to when this runs.
			DetailTypeWrapper dtw = app.getWorkingReportType().getDetails();
			MultipleInstance mi = new MultipleInstance(detailType, OneToMany.this);
			mi.setDetails(dtw.getDetails());
			// The given report must contain a wrapper with this detail type's id; a null result
			// would fail on the next line.
			DetailTypeWrapper ref = report.getDetailWrappers().findDetailTypeById(detailType.getId());
			ref.getDetails().add(mi);
		}
	};
}
