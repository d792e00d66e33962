/*
 * Builds a tree of wrappers over form field definitions and drives how those fields are filled,
 * checked, shown and sent. The static factory picks a subclass for each definition by its type
 * string and builds the children depth-first. When a stored report is given, it flattens that
 * report's saved details into a map keyed by field id so each node can pull its own value or
 * selection. After that, nodes render edit and review rows, check required and suggested answers,
 * and step through wizard screens. Each screen is launched with startActivityForResult after the
 * application's working report type is pointed at the wrapper being shown. The finished tree is
 * serialized into a Report XML envelope or mirrored back into Detail objects.
 */
package com.selriria.library.detail.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.activity.detail.Review;
import com.selriria.library.detail.AudioRecorder;
import com.selriria.library.detail.BooleanDetail;
import com.selriria.library.detail.Coordinates;
import com.selriria.library.detail.CopyFrom;
import com.selriria.library.detail.CurrencyDetail;
import com.selriria.library.detail.DateDetail;
import com.selriria.library.detail.DateTimeDetail;
import com.selriria.library.detail.DecimalDetail;
import com.selriria.library.detail.EmailDetail;
import com.selriria.library.detail.HiddenDetail;
import com.selriria.library.detail.Item;
import com.selriria.library.detail.Location;
import com.selriria.library.detail.LoginCode;
import com.selriria.library.detail.ManyToMany;
import com.selriria.library.detail.ManyToOne;
import com.selriria.library.detail.Menu;
import com.selriria.library.detail.Multiple;
import com.selriria.library.detail.NumberDetail;
import com.selriria.library.detail.OneToMany;
import com.selriria.library.detail.Outline;
import com.selriria.library.detail.PhoneDetail;
import com.selriria.library.detail.Photos;
import com.selriria.library.detail.Root;
import com.selriria.library.detail.Scanner;
import com.selriria.library.detail.SelectMany;
import com.selriria.library.detail.SelectManyItem;
import com.selriria.library.detail.SelectOne;
import com.selriria.library.detail.SelectUser;
import com.selriria.library.detail.Signature;
import com.selriria.library.detail.StringDetail;
import com.selriria.library.detail.TextDetail;
import com.selriria.library.detail.TimeDetail;
import com.selriria.library.detail.Title;
import com.selriria.library.detail.UserOutline;
import com.selriria.library.detail.Wizard;
import com.selriria.library.detail.Wrapper;
import com.selriria.library.detail.YouTubeVideo;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base for every field kind. Subclasses supply the activity-level getValue/setValue and
 * override hooks such as getSelectedDetails, findImageHolders and getOriginalDetails to change how
 * the tree is walked.
 */
public abstract class DetailTypeWrapper {
	private static final String TAG = DetailTypeWrapper.class.toString();
	protected static final int VIEW_NAME_LAYOUT_ID = 999;
	/**
	 * Sentinel that required(activity, upTo) returns in place of an error message when it reaches
	 * the node it was asked to stop at.
	 */
	public static String FOUND_UP_TO_DETAIL = "FOUND_UP_TO_DETAIL";
	/**
	 * Intent extra, set to "true" by next() when control returns to a non-wizard parent screen.
	 */
	public static String RETURN_FROM_WIZARD = "RETURN_FROM_WIZARD";
	protected DetailType detailType;
	protected Detail detail;
	/**
	 * Null only at the root. The factory sets it on every child, and getRoot, next, lastChild and
	 * the sibling lookups all depend on it.
	 */
	protected DetailTypeWrapper parent = null;
	protected List<DetailTypeWrapper> details = new ArrayList<DetailTypeWrapper>();
	/**
	 * When setValue finds a stored Detail, at most one of value and selection ends up non-null.
	 * Otherwise both keep the definition's defaults.
	 */
	protected String value;
	protected Long selection;
	protected Class activityClass = DetailView.class;
	/**
	 * When non-null, intent() builds an implicit intent from the package name plus this suffix and
	 * ignores activityClass.
	 */
	protected String activityAction = null;
	boolean shutDownGPS = true;

	public boolean isCreating() {
		return creating;
	}

	public boolean isWizard() {
		return wizard;
	}

	/**
	 * Cleared by the factory whenever a value map was supplied, even an empty one, and set back to
	 * true by reset().
	 */
	protected boolean creating = true;
	protected DetailTypeWrapper root;
	protected boolean wizard;
	/**
	 * Always the last text that toXML(wrt, context) appends.
	 */
	public static final String REPORT_CLOSING_TAG = "</Report>";
	public DetailTypeWrapper(DetailType detailType) {
		this.detailType = detailType;
	}

	/**
	 * Passes no value map, so the tree is marked as creating and every node keeps its definition
	 * defaults.
	 */
	public static DetailTypeWrapper factory(DetailType detailType, boolean wizard) {
		return factory(detailType, wizard, null, null, null, null);
	}

	/**
	 * Loads stored values but passes no report and no activity, so an integrated "ownsMany" node
	 * receives a null activity.
	 */
	public static DetailTypeWrapper factory(DetailType detailType, boolean wizard, Report report) {
		Map<String, Detail> values = new HashMap<String, Detail>();
		makeValueMap(values, report.getDetails());
		return factory(detailType, wizard, values, null, null, null);
	}

	/**
	 * Stored values are loaded with the wizard flag off, and the report and activity are passed
	 * through to every node.
	 */
	public static DetailTypeWrapper factory(DetailType detailType, Report report, Activity activity) {
		Map<String, Detail> values = new HashMap<String, Detail>();
		makeValueMap(values, report.getDetails());
		return factory(detailType, false, values, report, null, activity);
	}

	/**
	 * Dispatches on the type string, and the first matching branch wins. An "item" whose parent is
	 * a "selectMany" becomes a SelectManyItem, so an "item" needs a non-null parent here. An
	 * "ownsMany" becomes OneToMany only when integrated is true; a false or null flag gives a
	 * HiddenDetail. Unknown types fall back to a generic Wrapper and log a warning.
	 */
	public static DetailTypeWrapper factory(DetailType detailType, boolean wizard, Map<String, Detail> values, Report report,
				DetailTypeWrapper parent, Activity activity) {
		DetailTypeWrapper ret;
		if (detailType.getType().equals("photo")) {
			ret = new Photos(detailType);
		} else if (detailType.getType().equals("youTubeVideo")) {
			ret = new YouTubeVideo(detailType);
		} else if (detailType.getType().equals("signature")) {
			ret = new Signature(detailType);
		} else if (detailType.getType().equals("location")) {
			ret = new Location(detailType);
		} else if (detailType.getType().equals("coordinates")) {
			ret = new Coordinates(detailType);
		} else if (detailType.getType().equals("inline")) {
			ret = new Root(detailType, wizard);
		} else if (detailType.getType().equals("outline")) {
			ret = new Outline(detailType);
		} else if (detailType.getType().equals("wizard")) {
			ret = new Wizard(detailType);
		} else if (detailType.getType().equals("multiple")) {
			ret = new Multiple(detailType);
		} else if (detailType.getType().equals("userOutline")) {
			ret = new UserOutline(detailType);
		} else if (detailType.getType().equals("title")) {
			ret = new Title(detailType);
		} else if (detailType.getType().equals("string")) {
			ret = new StringDetail(detailType);
		} else if (detailType.getType().equals("email")) {
			ret = new EmailDetail(detailType);
		} else if (detailType.getType().equals("number") || detailType.getType().equals("numberString")) {
			ret = new NumberDetail(detailType);
		} else if (detailType.getType().equals("numberPunctuation") || detailType.getType().equals("fraction") || detailType.getType().equals("decimal")) {
			ret = new DecimalDetail(detailType);
		} else if (detailType.getType().equals("currency")) {
			ret = new CurrencyDetail(detailType);
		} else if (detailType.getType().equals("phone")) {
			ret = new PhoneDetail(detailType);
		} else if (detailType.getType().equals("boolean")) {
			ret = new BooleanDetail(detailType);
		} else if (detailType.getType().equals("date")) {
			ret = new DateDetail(detailType);
		} else if (detailType.getType().equals("dateTime")) {
			ret = new DateTimeDetail(detailType);
		} else if (detailType.getType().equals("time")) {
			ret = new TimeDetail(detailType);
		} else if (detailType.getType().equals("menu")) {
			ret = new Menu(detailType);
		} else if (detailType.getType().equals("item") && parent.getDetailType().getType().equals("selectMany")) {
			ret = new SelectManyItem(detailType);
		} else if (detailType.getType().equals("item")) {
			ret = new Item(detailType);
		} else if (detailType.getType().equals("menuItem")) {
			ret = new Item(detailType);
		} else if (detailType.getType().equals("selectOne")) {
			ret = new SelectOne(detailType);
		} else if (detailType.getType().equals("selectUser")) {
			ret = new SelectUser(detailType);
		} else if (detailType.getType().equals("selectMany")) {
			ret = new SelectMany(detailType);
		} else if (detailType.getType().equals("text")) {
			ret = new TextDetail(detailType);
		} else if (detailType.getType().equals("audio")) {
			ret = new AudioRecorder(detailType);
		} else if (detailType.getType().equals("loginCode")) {
			ret = new LoginCode(detailType);
		} else if (detailType.getType().equals("hasMany")) {
			ret = new ManyToMany(detailType);
		} else if (detailType.getType().equals("refersTo")) {
			ret = new ManyToOne(detailType);
		} else if (detailType.getType().equals("copyFrom")) {
			ret = new CopyFrom(detailType);
		} else if (detailType.getType().equals("ownsMany")) {
			if (detailType.getIntegrated() != null && detailType.getIntegrated()) {
				ret = new OneToMany(detailType, activity);
			} else {
				ret = new HiddenDetail(detailType);
			}
		} else if (detailType.getType().equals("scan")) {
			ret = new Scanner(detailType);
		} else {
			ret = new Wrapper(detailType);
			ret.activityClass = DetailView.class;
			Log.w(TAG, "Unsupported DetailType: " + detailType.getType());
		}
		// Children are built before this node's own values are set. The wizard flag is inherited,
		// and it is forced on below a "wizard" node. Example: wizard → inline → string gives both
		// inline and string wizard=true.
		for (DetailType dt : detailType.getDetailTypes()) {
			boolean childWizard = wizard;
			if( detailType.getType().equals("wizard")) {
				childWizard = true;
			}

			// The new parent is passed in so the "selectMany" check can see it. determineActivity
			// runs only after parent is assigned, so overrides can consult it.
			DetailTypeWrapper kid = factory(dt, childWizard, values, report, ret, activity);
			kid.parent = ret;
			kid.determineActivity();
			ret.details.add(kid);
		}
		ret.creating = (values == null);
		ret.setWizard(wizard);
		// Definition defaults are applied first, and setValue then overrides them only where a
		// stored Detail matches this id. detail is reset so it stays null when nothing matches.
		ret.value = detailType.getValue();
		ret.selection = detailType.getSelection();
		ret.detail = null;
		ret.setValue(values, report);
		return ret;
	}
	/**
	 * Recursively flattens a Detail tree into a map of trimmed type id to Detail, and the first
	 * occurrence wins. Null entries are skipped. When an id is already present, that Detail's own
	 * children are not visited. Example: [A(5){B(7)}, A'(5)] gives {5:A, 7:B}.
	 */
	public static void makeValueMap(Map<String, Detail> values, List<Detail> details) {
		for (Detail d : details) {
			if (d != null && !values.containsKey(d.getDetailType())) {
				values.put(d.getDetailType().trim(), d);
				makeValueMap(values, d.getDetails());
			}
		}
	}

	/**
	 * Re-applies a report to a tree that already exists. Unlike the factory, it leaves creating
	 * and any previously set detail alone on nodes with no match.
	 */
	public static void setValues(DetailTypeWrapper dest, Report src) {
		Map<String, Detail> values = new HashMap<String, Detail>();
		makeValueMap(values, src.getDetails());
		setValues(dest, values, src);
	}

	private static void setValues(DetailTypeWrapper dest, Map<String, Detail> values, Report src) {
		dest.setValue(values, src);
		for (DetailTypeWrapper child : dest.getDetails()) {
			setValues(child, values, src);
		}
	}

	protected void setWizard(boolean wizard) {
		this.wizard = wizard;
	}

	/**
	 * Looks this node up by its trimmed id. On a match it clears both fields, then keeps the value
	 * if it is non-blank and not the literal "null". Otherwise it parses the selection as a long,
	 * which throws NumberFormatException on non-numeric text. Example: value " " with selection
	 * "42" gives value=null and selection=42. With no match, nothing changes.
	 */
	protected void setValue(Map<String, Detail> values, Report report) {

		if (values != null) {
			Detail d = values.get(detailType.getId().toString().trim());
			if (d != null) {
				detail = d;
				value = null;
				selection = null;
				if (d.getValue() == null || d.getValue().trim().equals("") || d.getValue().trim().equals("null")) {
					if (d.getSelection() == null || d.getSelection().trim().equals("") || d.getSelection().equals("null")) {
					} else {
						selection = Long.parseLong(d.getSelection());
						Log.d(TAG, String.format("setting selection %s=%d", detailType.getId().toString(), selection));
					}
				} else {
					value = d.getValue();
					Log.d(TAG, String.format("setting value %s=%s", detailType.getId().toString(), value));
				}
			}
		}

	}

	public Class getActivityClass() {
		return activityClass;
	}
	public List<DetailTypeWrapper> getDetails() {
		return details;
	}

	public void setDetails(List<DetailTypeWrapper> details) {
		this.details = details;
	}

	/**
	 * The base returns every child. The image and audio searches walk only this list, so an
	 * override narrows what they visit.
	 */
	public List<DetailTypeWrapper> getSelectedDetails() {
		return getDetails();
	}

	public DetailTypeWrapper getParent() {
		return parent;
	}

	public void setParent(DetailTypeWrapper parent) {
		this.parent = parent;
	}

	public DetailType getDetailType() {
		return detailType;
	}

	public abstract boolean getValue(Activity activity);

	public abstract void setValue(Activity activity);

	public Detail getDetail() {
		return detail;
	}

	/**
	 * A null required flag counts as not required. Only value is checked, so a node holding only a
	 * selection reports as missing unless a subclass overrides this. Example: name "Job" with a
	 * blank value gives "Job is required.".
	 */
	public String required(Activity activity) {
		String ret = null;
		if( detailType.getRequired() != null && detailType.getRequired()) {
			if( value == null || value.trim().equals("")) {
				ret = String.format("%s is required.", detailType.getName());
			}

		}
		return ret;
	}

	/**
	 * Lets a caller walking the tree stop when it reaches upTo, checked with equals, instead of
	 * validating it.
	 */
	public String required(Activity activity, DetailTypeWrapper upTo) {
		String ret;
		if (equals(upTo)) {
			ret = FOUND_UP_TO_DETAIL;
		} else {
			ret = required(activity);
		}
		return ret;
	}

	/**
	 * Returns the suggestion text only when the definition has a non-blank one and this node's
	 * value is blank. Otherwise it returns null.
	 */
	public String suggested() {
		String ret = null;
		if( detailType.getSuggested() != null && !detailType.getSuggested().trim().equals("")) {
			if( value == null || value.trim().equals("")) {
				ret = detailType.getSuggested();
			}

		}
		return ret;
	}

	public void start(Activity current) {
	}

	public void stop(Activity current) {
	}

	/**
	 * Returns true when the definition's phone flag is false, or when the field is display-only
	 * and has a blank value.
	 */
	public boolean skip(Activity current) {
		boolean ret = false;
		boolean notPhone = false;
		if( !getDetailType().getPhone() ) {
			notPhone = true;
		}
		boolean blank = false;
		if( getDetailType().getDisplayOnly() ) {
			if( getValue() == null || getValue().trim().equals("")) {
				blank = true;
			}
		}
		if (notPhone || blank) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Advances a wizard. The last child climbs to parent.next. Otherwise, inside a wizard parent,
	 * it goes to the next sibling, and a sibling that should be skipped calls its own next, so
	 * runs of skipped siblings are passed over. Example: in [A,B,C] with B skipped, A.next leads
	 * to B.next, which launches C. Outside a wizard, it reopens the parent's screen with
	 * CLEAR_TOP.
	 */
	public void next(Activity current) {
		AppOrderApplication app = (AppOrderApplication)current.getApplication();
		if( lastChild() ) {
			parent.next(current);
		} else {
			if( parent.isWizard() ) {
				int myIndex = parent.getDetails().indexOf(this);
				DetailTypeWrapper next = parent.getDetails().get(myIndex + 1);
				if( next.skip(current)) {
					next.next(current);
				} else {
					Intent intent = next.intent(current);
					// The current pointer must be set before launching, so the started activity
					// can find which wrapper it shows.
					app.getWorkingReportType().setCurrent(next);
					current.startActivityForResult(intent, EDIT_DETAILS);
				}
			} else {
				Intent intent = parent.intent(current);
				intent.putExtra(RETURN_FROM_WIZARD, "true");
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				app.getWorkingReportType().setCurrent(parent);
				current.startActivityForResult(intent, EDIT_DETAILS);
			}
		}
	}

	public Intent intent(Activity activity) {
		Intent ret;
		if (activityAction != null) {
			ret = new Intent(activity.getPackageName() + activityAction);
		} else {
			ret = new Intent(activity, activityClass);
		}
		return ret;

	}

	/**
	 * Uses the parent's getOriginalDetails, not details, so subclass reordering is respected.
	 * Returns null for the first child.
	 */
	protected DetailTypeWrapper getPrevious() {
		DetailTypeWrapper ret = null;
		int myIndex = parent.getOriginalDetails().indexOf(this);
		if( myIndex > 0 ) {
			ret = parent.getOriginalDetails().get(myIndex - 1);
		}
		return ret;
	}

	/**
	 * Returns null for the last child. Example: at index 2 of 3 children, 3 < 3 fails.
	 */
	protected DetailTypeWrapper getNext() {
		DetailTypeWrapper ret = null;
		int myIndex = parent.getOriginalDetails().indexOf(this);
		if( myIndex + 1 < parent.getOriginalDetails().size() ) {
			ret = parent.getOriginalDetails().get(myIndex + 1);
		}
		return ret;
	}

	/**
	 * Compares with equals against the parent's final element. An empty child list gives false.
	 */
	protected boolean lastChild() {
		boolean ret;
		if( parent.details.size() == 0 ) {
			ret = false;
		} else {
			ret = parent.details.get(parent.details.size() - 1 ).equals(this);
		}
		return ret;
	}

	protected DetailTypeWrapper getRoot() {
		DetailTypeWrapper dtw = this;
		while( dtw.parent != null ) {
			dtw = dtw.parent;
		}
		return dtw;
	}

	/**
	 * Starts from the name-and-value row, which has already lost its button, and also removes the
	 * value view, leaving only the name area.
	 */
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup row = getRowWithNameValue(activity);
		ViewGroup right = (ViewGroup)row.findViewById(R.id.right);
		right.removeView(row.findViewById(R.id.value));
		return row;
	}

	public List<DetailTypeWrapper> getOriginalDetails() {
		return details;
	}

	/**
	 * True when this field or any descendant is required. setName uses it to show the required
	 * marker on group rows too.
	 */
	protected boolean isRequired() {
		boolean result;
		if( detailType.getRequired()) {
			result = true;
		} else {
			result = false;
			for(DetailTypeWrapper child : details ) {
				if( child.isRequired()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	protected void setName(ViewGroup row) {
		if (isRequired()) {
			row.findViewById(R.id.required).setVisibility(View.VISIBLE);
		}
		Log.d(TAG, "DetailType Type: " + detailType.getType());
		Log.d(TAG, "DetailType Name: " + detailType.getName());
		((TextView) row.findViewById(R.id.name)).setText(detailType.getName());
		((TextView) row.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * Inflates a fresh row each call. The sub-text is shown only when it is non-empty, and the
	 * button view is always removed.
	 */
	public ViewGroup getRowWithNameValue(Activity activity) {
		ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
		setName(row);
		if( detailType.getSubText() != null && !detailType.getSubText().equals("")) {
			TextView tv = (TextView)row.findViewById(R.id.subText);
			tv.setText(detailType.getSubText());
			tv.setVisibility(View.VISIBLE);
		}
		maybeAddInfo(row, activity);

		ViewGroup right = (ViewGroup)row.findViewById(R.id.right);


		right.removeView(row.findViewById(R.id.button));
		return row;

	}

	protected String getDescription() {
		return detailType.getDescription();
	}

	/**
	 * The help icon and tap handler appear only when the raw description is non-blank and not
	 * "null". The dialog itself shows getDescription(), which subclasses may override.
	 */
	protected void maybeAddInfo(ViewGroup row, final Activity activity) {
		if( detailType.getDescription() != null && !detailType.getDescription().trim().equals("") && !detailType.getDescription().trim().equals("null")) {
			row.findViewById(R.id.help).setVisibility(View.VISIBLE);
			View left = row.findViewById(R.id.left);
			left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(getDescription())
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();

				}
			});
		}
	}
	protected void determineActivity() {
	}

	public void select(int sel, Activity current, View view) {

	}

	/**
	 * Returns an empty list when skip() is true. Otherwise it returns one row filled with
	 * getValueText.
	 */
	public List<View> getReview(SherlockFragmentActivity activity) {
		List<View> ret = new ArrayList<View>();
		if (!skip(activity)) {
			ViewGroup row = getRowWithNameValue(activity);
			maybeAddIcon(activity, row);

			TextView value = (TextView) row.findViewById(R.id.value);
			value.setText(getValueText(activity));
			ret.add(row);
		}
		return ret;
	}

	public void maybeAddIcon(Activity activity, ViewGroup row) {
	}

	/**
	 * A null value and the literal text "null" both display as an empty string.
	 */
	public String getValueText(Activity activity) {
		return  (value != null && !value.equals("null")) ? value : "";
	}

	public void toXML(StringBuilder ret) {
		toXML_(ret);
	}

	/**
	 * A value containing "]]>" is split across two CDATA sections so it cannot end the section
	 * early. Example: "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>. A null value writes no CDATA
	 * at all. Children go through toXML, so their overrides apply.
	 */
	protected void toXML_(StringBuilder ret) {
		ret.append(String.format("<Detail detailType=\"%d\">", getDetailType().getId()));
		if (getValue() != null) {
			ret.append("<![CDATA[");
			ret.append(getValue().replace("]]>", "]]]]><![CDATA[>"));
			ret.append("]]>");
		}
		for (DetailTypeWrapper dw : getDetails()) {
			dw.toXML(ret);
		}

		ret.append("</Detail>");

	}

	/**
	 * Builds the full report envelope: referenced records first, then linkage and owner fields,
	 * device and timing data, the file count, the last known location, any task XML, and the
	 * children's details. This node's own value is not written, only its children. Serializing
	 * also changes report state, as described below.
	 */
	public String toXML(WorkingReportType wrt, Context context) {
		AppOrderApplication app = (AppOrderApplication)context.getApplicationContext();
		StringBuilder ret = new StringBuilder();
		ReportType rt = wrt.getReportType(context);
		String reportId = "";
		if( wrt.getReport() != null ) {
			reportId = String.format(" reportId=\"%s\"", wrt.getReport().getId());
		}
		ret.append(String.format("<Report reportType=\"%d\" reportVersion=\"%s\"%s >", rt.getId(), "1", reportId));
		for( WorkingReportType rtWrt : wrt.getRefersToRecords() ) {
			ret.append(rtWrt.toXML(context));
		}
		if( wrt.getRefersToFieldId() != null ) {
			ret.append(String.format("<refersToFieldId>%s</refersToFieldId>", wrt.getRefersToFieldId()));
		}
		if( wrt.getParent() != null ) {
			ret.append(String.format("<parent>%s</parent>", wrt.getParent()));
		}
		if( wrt.getPerformBy() != null ) {
			ret.append(String.format("<performBy>%s</performBy>", wrt.getPerformBy()));
		}
		String op = wrt.getOwnerPath(app);
		if( op != null ) {
			ret.append(String.format("<owningReportPath>%s</owningReportPath>", op));
		}
		if( wrt.getReturnTo() != null ) {
			Report report = wrt.toReport(context);
			ret.append(String.format("<uuid>%s</uuid>", report.getUuid()));
		}
		ret.append(String.format("<swVersion>%s</swVersion>", Utilities.getVersionName(context)));
		ret.append(String.format("<model>%s</model>", android.os.Build.MODEL));
		ret.append(String.format("<os>%s</os>", android.os.Build.VERSION.RELEASE));
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();

		ret.append(String.format("<udid>%s</udid>", deviceId));		
		ret.append(String.format("<close>%b</close>", wrt.isClose()));
		ret.append(String.format("<start_utc>%s</start_utc>", wrt.getStartTime()));
		ret.append(String.format("<submit_utc>%s</submit_utc>", Utilities.utcTime()));
		// Counts files across the whole subtree at the moment of serialization.
		ret.append(String.format("<qtyFiles>%d</qtyFiles>", qtyFiles()));
		android.location.Location location = app.getLocation();
		if( location != null ) {
			ret.append(String.format("<location>%s,%s</location>", location.getLatitude(), location.getLongitude()));
		}


		if( wrt.getTaskXml() != null ) {
			ret.append(wrt.getTaskXml());
		}
		for (DetailTypeWrapper dw : getDetails()) {
			dw.toXML(ret);
		}
		// For each date entry, a completed one is listed as an Activity and also marked completed
		// in the current partial report. An entry with a new date is listed as a Reschedule, and
		// its new date becomes the date on both copies, with newDate then cleared. Any such change
		// triggers clearDates.
		if( wrt.getReport() != null ) {
			ret.append("<CompletedActivities>");
			boolean clearDates = false;
			for( com.selriria.library.domain.DateDetail dd : wrt.getReport().getDateDetails() ) {
				if( dd.isCompleted()) {
					ret.append(String.format("<Activity id='%s'/>", dd.getId()));
					clearDates = true;
					if( wrt.getCurrentPartialReport() != null ) {
						if( wrt.getCurrentPartialReport().getDateDetail(dd.getId()) != null ) {
							wrt.getCurrentPartialReport().getDateDetail(dd.getId()).setCompleted(true);
						}
					}
				} else if( dd.getNewDate() != null ) {
					ret.append(String.format("<Reschedule id='%s' date='%s'/>", dd.getId(), dd.getNewDate()));
					com.selriria.library.domain.DateDetail ddpr = wrt.getCurrentPartialReport() != null ? wrt.getCurrentPartialReport().getDateDetail(dd.getId()) : null;
					if( ddpr != null ) {
						ddpr.setDate(dd.getNewDate());
						ddpr.setNewDate(null);
					}
					dd.setDate(dd.getNewDate());
					dd.setNewDate(null);
					clearDates = true;
				}
			}
			if( clearDates ) {
				wrt.clearDates();
			}

			ret.append("</CompletedActivities>");
		}
		ret.append(REPORT_CLOSING_TAG);
		return ret.toString();
	}

	/**
	 * Sums images from every image holder plus each audio recorder that has a file. Example:
	 * holders with 3 and 1 images and two recorders, one with a file, give 5.
	 */
	private int qtyFiles() {
		int ret = 0;
		List<ImageHolder> photos = findPhotos();
		for( ImageHolder ih : photos ) {
			ret += ih.getImages().size();
		}
		List<AudioRecorder> audio = findAudio();
		for( AudioRecorder ar : audio ) {
			if( ar.getAudioFile() != null ) {
				ret++;
			}
		}


		return ret;
	}
	/**
	 * The base only recurses and adds nothing itself, so only overriding subclasses put entries in
	 * the list.
	 */
	protected void findImageHolders(List<ImageHolder> ret) {
		for (DetailTypeWrapper dw : getSelectedDetails()) {
			dw.findImageHolders(ret);
		}
	}
	public List<ImageHolder> findPhotos() {
		List<ImageHolder> ret = new ArrayList<ImageHolder>(0);
		findImageHolders(ret);
		return ret;
	}

	/**
	 * Sticky fields keep their current value and selection. Every other field returns to its
	 * definition defaults, and the whole subtree is marked as creating again.
	 */
	public void reset(Context context) {
		creating = true;
		if (!detailType.getSticky()) {
			value = detailType.getValue();
			selection = detailType.getSelection();
		}

		for (DetailTypeWrapper dw : getDetails()) {
			dw.reset(context);
		}
	}

	/**
	 * Searches direct children only and returns the first whose subType matches, or null if none
	 * does.
	 */
	protected DetailTypeWrapper getBySubType(String subType) {
		DetailTypeWrapper ret = null;
		for (DetailTypeWrapper wrapper : getDetails()) {
			if (wrapper.detailType.getSubType() != null && wrapper.detailType.getSubType().equals(subType)) {
				ret = wrapper;
				break;
			}
		}

		return ret;
	}
	protected boolean valid(String s) {
		return (s != null && !s.trim().equals(""));
	}
	protected void findAudio(List<AudioRecorder> ret) {
		for (DetailTypeWrapper dw : getSelectedDetails()) {
			dw.findAudio(ret);
		}
	}

	public List<AudioRecorder> findAudio() {
		List<AudioRecorder> ret = new ArrayList<AudioRecorder>(0);
		findAudio(ret);
		return ret;
	}
	/**
	 * Request code shared by every activity launch in this class.
	 */
	public static final int EDIT_DETAILS = 300;

	/**
	 * Makes this wrapper the application's current one before opening its screen.
	 */
	public void editMe(Activity current) {
		Intent intent = intent(current);
		AppOrderApplication app = (AppOrderApplication)current.getApplication();

		app.getWorkingReportType().setCurrent(this);
		current.startActivityForResult(intent, EDIT_DETAILS);
	}
	public View.OnClickListener getActivitySelectedListener() {
		return new View.OnClickListener() {

			public void onClick(View view) {
				// Assumes the clicked view's context is an Activity.
				Activity current = (Activity)view.getContext();
				editMe(current);
			}
		};
	}
	public String toString() {
		return detailType.getName();
	}

	/**
	 * A display-only field yields its review rows unless its whole subtree is blank. An editable
	 * field yields a single name-only row unless skip() is true.
	 */
	public List<View> getViews(SherlockFragmentActivity activity) {
		List<View> ret = new ArrayList<View>();
		if (detailType.getDisplayOnly()) {
			if (!allBlank(activity)) {
				ret = getReview(activity);
			}
		} else {
			if (!skip(activity)) {
				ret.add(getRowWithName(activity));
			}

		}
		return ret;
	}



	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getSelection() {
		return selection;
	}

	public void setSelection(Long selection) {
		this.selection = selection;
	}

	public void setActivityClass(Class activityClass) {
		this.activityClass = activityClass;
	}

	public void customizeView(SherlockFragmentActivity activity) {

	}

	public boolean customizeMenu(SherlockFragmentActivity activity, com.actionbarsherlock.view.Menu menu) {
		return false;
	}


	/**
	 * Points the current wrapper at a new Review node built on a DetailType named "Review", then
	 * launches the Review activity.
	 */
	protected void review(Activity activity) {
		Intent intent = new Intent(activity, Review.class);
		AppOrderApplication app = (AppOrderApplication)activity.getApplication();
		app.getWorkingReportType().setCurrent(new com.selriria.library.detail.Review(new DetailType("Review")));
		activity.startActivityForResult(intent, EDIT_DETAILS);
	}

	public void requiredMissingAlert(Activity activity, String msg) {
		new AlertDialog.Builder(activity)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle("Attention")
		.setMessage(msg)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		})
		.show();

	}

	/**
	 * Returns true only when nothing required is missing and no suggestion applies. Otherwise it
	 * shows a dialog and returns false. In the suggestion dialog, "Enter" keeps the user on the
	 * field. "Continue" calls next in a wizard when no report exists yet, and opens review in
	 * every other case.
	 */
	public boolean proceed(final Activity activity) {
		boolean result = false;
		String msg = required(activity);
		if( msg != null ) {
			requiredMissingAlert(activity, msg);
		} else {
			msg = suggested();
			if( msg != null ) {
				new AlertDialog.Builder(activity)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle("Attention")
				.setMessage(msg)
				.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AppOrderApplication app = (AppOrderApplication)activity.getApplication();
						if( isWizard() && app.getWorkingReportType().getReport() == null ) {
							next(activity);
						} else {
							review(activity);
						}
					}
				}).show();		

			} else {
				result = true;
			}
		}
		return result;
	}

	public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		return false;
	}
	public boolean interceptBackButton(Activity activity, boolean up) {
		return false;
	}

	/**
	 * Depth-first, pre-order search that returns the first node whose id matches, or null.
	 */
	public DetailTypeWrapper findDetailTypeById(Long id) {
		DetailTypeWrapper ret  = null;
		if( detailType.getId().equals(id) ) {
			ret = this;
		} else {
			for( DetailTypeWrapper dtw : details ) {
				ret = dtw.findDetailTypeById(id);
				if( ret != null ) {
					break;
				}
			}
		}
		return ret;
	}
	/**
	 * Long.valueOf throws NumberFormatException for text that is not a number.
	 */
	public DetailTypeWrapper findDetailTypeById(String id) {
		return findDetailTypeById(Long.valueOf(id));
	}
	/**
	 * Same pre-order search, matching on the exact type string.
	 */
	public DetailTypeWrapper findDetailTypeByType(String type) {
		DetailTypeWrapper ret = null;
		if( detailType.getType().equals(type)) {
			ret = this;
		} else {
			for( DetailTypeWrapper dtw : details ) {
				ret = dtw.findDetailTypeByType(type);
				if( ret != null ) {
					break;
				}
			}
		}
		return ret;
	}
	public String getValueTextPlusDescription(Activity activity) {
		return "";
	}

	public void releaseActivityData() {
	}
	public void resume(Activity activity) {
		
	}
	/**
	 * True only when this node and every descendant display an empty value text, and it stops at
	 * the first non-blank one.
	 */
	public boolean allBlank(Activity current) {
		boolean ret = true;
		if( ! getValueText(current).equals("")) {
			ret = false;
		} else {
			for( DetailTypeWrapper dtw : details ) {
				if( ! dtw.allBlank(current)) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}
	public boolean isSelector() {
		return false;
	}
	/**
	 * Mirrors the subtree into Detail objects, writing the id and selection as strings. Example:
	 * selection 42 becomes "42", and null stays null.
	 */
	public Detail toDetail() {
		Detail ret = new Detail();
		ret.setDetailType(detailType.getId() + "");
		ret.setValue(value);
		ret.setSelection((selection != null) ? selection+"" : null);
		for( DetailTypeWrapper dtw : details ) {
			ret.getDetails().add(dtw.toDetail());
		}
		return ret;
	}
	/**
	 * Copies only value and selection. The children and the stored detail are not touched.
	 */
	public void copy(DetailTypeWrapper dtw) {
		value = dtw.value;
		selection = dtw.selection;
	}
}
