/*
 * Builds a left-side sliding menu for a SherlockFragmentActivity by filling the R.id.homeMenu
 * container with rows inflated from home_menu_row, each followed by a separator. A click on a row
 * starts an activity or calls into FieldOfficerCore or the application. The constructor configures
 * the drawer and sets the menu layout, then build() adds the rows and configure() ties the action
 * bar's home-as-up indicator to whether the drawer is open. Which rows appear depends on the
 * user's home screen setting and on punch clock availability. The report type, filter and sort
 * rows carry string tags, so reportTypeChanged() can find them later and refresh their titles and
 * visibility.
 */
package com.selriria.library.activity.common;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.CalendarDay;
import com.selriria.library.activity.Filter;
import com.selriria.library.activity.Filter2;
import com.selriria.library.activity.PunchClock;
import com.selriria.library.activity.ReportList;
import com.selriria.library.activity.ReportMap;
import com.selriria.library.activity.SetReportType;
import com.selriria.library.activity.Settings;
import com.selriria.library.activity.Sort;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.fragment.dialog.LogoutDialog;

public class SlidingMenu extends com.slidingmenu.lib.SlidingMenu {

	static final String TAG = SlidingMenu.class.toString();
	
	/**
	 * Tags set on rows and separators so they can be found again with findViewWithTag; each value
	 * only needs to differ from the others.
	 */
	static final String ADD_NEW_MENU_ITEM = "ADD_NEW_MENU_ITEM";
	static final String REPORT_TYPE_VIEW = "REPORT_TYPE_VIEW";	
	static final String FILTER_VIEW = "FILTER_VIEW";
	static final String FILTER_VIEW_SEPARATOR = "FILTER_VIEW_SEPARATOR";
	static final String SORT_VIEW = "SORT_VIEW";
	static final String SORT_VIEW_SEPARATOR = "SORT_VIEW_SEPARATOR";
	
	/**
	 * Host activity, used for inflating rows, starting activities, reaching the action bar and
	 * finding R.id.homeMenu.
	 */
	SherlockFragmentActivity activity;
	FieldOfficerCore fieldOfficerCore;
	
	public SlidingMenu(SherlockFragmentActivity activity) {
		super(activity);
		this.activity = activity;
		
		// Created before build(), because build() and the filter and sort titles call into it.
		fieldOfficerCore = new FieldOfficerCore(activity);
	
		setMode(LEFT);
		setTouchModeAbove(1);
		setShadowWidthRes(R.dimen.shadow_width);
		setShadowDrawable(R.drawable.shadow);
		setBehindOffsetRes(R.dimen.slidingmenu_offset);
		setFadeDegree(0.35f);
		attachToActivity(activity, 1);
		
		// build() finds R.id.homeMenu through the activity, so the menu layout must be set and
		// attached before build() runs.
		setMenu(R.layout.home_menu);
		
		build();
		
		configure();
	}
	
	/**
	 * Home-as-up is shown while the drawer is closed and hidden while it is open; the initial true
	 * matches the drawer starting closed.
	 */
	private void configure() {
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setOnClosedListener(new OnClosedListener() {
			public void onClosed() {
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		});
		
		setOnOpenedListener(new OnOpenedListener() {
			public void onOpened() {
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			}
		});		
	}
	
	/**
	 * Rows appear in the order they are added. With the menu-buttons home screen, only Settings,
	 * Share and Logout are added. With the map home screen, for example, the order is report type,
	 * filter, sort, new, clone, list, calendar, the optional punch clock, then settings, share and
	 * logout, with Map left out.
	 */
	private void build() {
		AppOrderApplication app = (AppOrderApplication)activity.getApplication();
		
		ViewGroup vg = (ViewGroup)activity.findViewById(R.id.homeMenu);
		
		if (app.getSettings().getHomeScreen() != UserSettings.HOME_SCREEN_MENU_BUTTONS) {
			addReportType(vg, app);
			addFilter(vg, app);
			addSort(vg, app);
			
			// the entry for the current home screen is left out
			int hs = app.getSettings().getHomeScreen();
			if (hs != UserSettings.HOME_SCREEN_NEW_VIEW) addNew(vg, app);
			addClone(vg, app);
			if (hs != UserSettings.HOME_SCREEN_MAP_VIEW) addMap(vg, app);
			if (hs != UserSettings.HOME_SCREEN_LIST_VIEW) addList(vg, app);
			addCalendar(vg, app);
			
			if (fieldOfficerCore.appHasPunchClock(false)) addPunchClock(vg, app);
		}
		
		addSettings(vg, app);
		addShare(vg, app);
		addLogout(vg, app);
		
	}
	
	/**
	 * The action string is the package name directly followed by the constant, with no separator
	 * between them, so any receiver must register that exact concatenation.
	 */
	private void reportListCriteriaChanged() {
		Intent intent = new Intent();
		intent.setAction(activity.getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED");
		activity.sendBroadcast(intent);
	}
	
	private void settings() {
		Intent intent = new Intent(activity, com.selriria.library.activity.Settings.class);
		activity.startActivity(intent);
	}
	
	/**
	 * Uses setSpinnerIcon so a null title would hide the text, and tags the row so
	 * reportTypeChanged() can rewrite the type name later.
	 */
	private void addReportType(ViewGroup vg, AppOrderApplication app) {
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		setSpinnerIcon(v, R.drawable.document_properties, getTypeString(app));
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				activity.startActivity(new Intent(activity, SetReportType.class));
			}            	
		});
		
		v.setTag(REPORT_TYPE_VIEW);
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}

	private String getTypeString(AppOrderApplication app) {
		// For a report type named "Inspection", this yields "Type [Inspection]".
		return String.format("Type [%s]", app.getReportType().getName());
	}

	private void addFilter(ViewGroup vg, AppOrderApplication app) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		v.setTag(FILTER_VIEW);
		
		setSpinnerIcon(v, R.drawable.filter, getFilterString());
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The string resource acts as a switch: only the exact value "true" opens Filter2,
				// and any other value opens Filter.
				if (activity.getString(R.string.filter).equals("true"))
            		activity.startActivity(new Intent(activity, Filter2.class));
            	else
            		activity.startActivity(new Intent(activity, Filter.class));
			}
		});
		
		// zone is true when the report type has a non-null zone record type id.
		boolean zone = app.getReportType().getZoneRecordTypeId() == null ? false : true;
		// The row is hidden for "record" types, or when the user's role is not above user and
		// there is no zone. For example, type "report" with a plain user and a null zone id is
		// hidden, but the same case with a zone id is shown. getType() is dereferenced, so it must
		// not be null.
		if (app.getReportType().getType().equals("record") || (!fieldOfficerCore.userRoleGreaterThanUser() && !zone)) {
			v.setVisibility(View.GONE);
		}
		
		vg.addView(v);

		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		// The separator copies the row's visibility so a hidden row leaves no stray divider;
		// reportTypeChanged() keeps the two in step.
		separator.setVisibility(v.getVisibility());
		separator.setTag(FILTER_VIEW_SEPARATOR);
		vg.addView(separator);
	}
	
	private String getFilterString() {
		return String.format("Filter [%s]", fieldOfficerCore.getFilterString());
	}
	
	private void addSort(ViewGroup vg, AppOrderApplication app) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		v.setTag(SORT_VIEW);
		
		setSpinnerIcon(v, R.drawable.sort, getSortString());
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				activity.startActivity(new Intent(activity, Sort.class));
			}
		});
		
		vg.addView(v);

		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		// The sort row is visible at this point, so its separator is visible too.
		separator.setVisibility(v.getVisibility());
		separator.setTag(SORT_VIEW_SEPARATOR);
		vg.addView(separator);
	}
	
	private String getSortString() {
		return String.format("Sort [%s]", fieldOfficerCore.getSortString());
	}
	
	/**
	 * Clicking asks FieldOfficerCore to create a record, and the title comes from the report
	 * type's report name, for example "New Inspection".
	 */
	private void addNew(ViewGroup vg, AppOrderApplication app) {
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		v.setTag(ADD_NEW_MENU_ITEM);
		
		setIconAndTitle(v, R.drawable.list_add, addNewTitle(app));
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				fieldOfficerCore.createRecord();
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	private String addNewTitle(AppOrderApplication app) {
		return "New " + app.getReportType().getReportName();
	}
	
	/**
	 * The click delegates to FieldOfficerCore.startNewReport with the host activity.
	 */
	private void addClone(ViewGroup vg, AppOrderApplication app) {
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		setIconAndTitle(v, R.drawable.edit_copy, "Clone Last");
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				fieldOfficerCore.startNewReport(activity);
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	private void addList(ViewGroup vg, AppOrderApplication app) {
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		setIconAndTitle(v, R.drawable.list, "List");
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(activity, ReportList.class);
				activity.startActivity(intent);
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	private void addMap(ViewGroup vg, AppOrderApplication app) {
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		setIconAndTitle(v, R.drawable.map, "Map");
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ReportMap.class);
				activity.startActivity(intent);
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	private void addCalendar(ViewGroup vg, AppOrderApplication app){
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		setIconAndTitle(v, R.drawable.x_office_calendar, "Calendar");
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { 
				Intent intent = new Intent(activity, CalendarDay.class);
				activity.startActivity(intent);
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	private void addPunchClock(ViewGroup vg, AppOrderApplication app){
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		setIconAndTitle(v, R.drawable.punch_clock, "Punch Clock");
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { 
				Intent intent = new Intent(activity, PunchClock.class);
				activity.startActivity(intent);
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	private void addSettings(ViewGroup vg, AppOrderApplication app) {
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		setIconAndTitle(v, R.drawable.user_properties, "Settings");
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				settings();
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	private void addTools(ViewGroup vg, AppOrderApplication app) {
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		setIconAndTitle(v, R.drawable.preferences_system, "System");
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fully qualified name is required because a bare System would resolve to
				// java.lang.System.
				Intent intent = new Intent(activity, com.selriria.library.activity.System.class);
				activity.startActivity(intent);
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	/**
	 * app is final because the anonymous click listener captures it.
	 */
	private void addShare(ViewGroup vg, final AppOrderApplication app) {
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		setIconAndTitle(v, R.drawable.share_3, String.format("Share %s", activity.getString(R.string.app_name)));
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				app.share(activity);
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	private void addLogout(ViewGroup vg, AppOrderApplication app) {
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		// The username is read once at build time, so the title does not change if the startup
		// data changes later.
		String title = String.format("Logout [%s]", app.getStartupData().getUsername());
		setIconAndTitle(v, R.drawable.button_icon_exit, title);
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fm = activity.getSupportFragmentManager();
				LogoutDialog dialog = new LogoutDialog();
				// Showing a dialog can throw, for example IllegalStateException after the activity
				// has saved its state; the exception is printed and swallowed so the click does
				// not crash the app.
				try {
					dialog.show(fm, "");
				}
				catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		});
		
		vg.addView(v);
		
		vg.addView(View.inflate(activity, R.layout.home_menu_separator, null));
	}
	
	/**
	 * Android resource ids are positive, so an icon of zero or less leaves the layout's default
	 * image in place.
	 */
	private void setIconAndTitle(View v, int icon, String title) {
		if (icon > 0)
			((ImageView)v.findViewById(R.id.row_icon)).setImageResource(icon);
		
		((TextView)v.findViewById(R.id.row_title)).setText(title);
	}
	
	/**
	 * A null title hides the title view instead of blanking it. Unlike setIconAndTitle, the icon
	 * is set without a guard.
	 */
	private void setSpinnerIcon(View v, int icon, String title) {
		if (title == null) {
			v.findViewById(R.id.row_title).setVisibility(View.GONE);
		}
		else {
			((TextView)v.findViewById(R.id.row_title)).setText(title);
		}
		
		((ImageView)v.findViewById(R.id.row_icon)).setImageResource(icon);
	}
	
	private void logout() {
        fieldOfficerCore.logOut();
	}
	
	/**
	 * Call this after the report type changes, on the activity whose menu was built. Only the
	 * report type row is null-checked; the filter, filter separator and sort lookups assume those
	 * rows exist, which holds only when build() did not take the menu-buttons home screen path.
	 */
	public void reportTypeChanged() {
		AppOrderApplication app = (AppOrderApplication)activity.getApplication();
		View homeMenuView = activity.findViewById(R.id.homeMenu);
		
		View reportTypeView = homeMenuView.findViewWithTag(REPORT_TYPE_VIEW);
		if (reportTypeView != null) ((TextView)reportTypeView.findViewById(R.id.row_title)).setText(getTypeString(app));
		
		View filterView = homeMenuView.findViewWithTag(FILTER_VIEW);
		View filterSeparator = homeMenuView.findViewWithTag(FILTER_VIEW_SEPARATOR);
		boolean zone = app.getReportType().getZoneRecordTypeId() == null ? false : true;
		// This applies the same visibility rule as addFilter, so the two must be kept in sync.
		if (app.getReportType().getType().equals("record") || (!fieldOfficerCore.userRoleGreaterThanUser() && !zone)) {
			filterView.setVisibility(View.GONE);
		}
		else {
			// When the row becomes visible its title is refreshed, because the filter string may
			// depend on the new report type.
			filterView.setVisibility(View.VISIBLE);
			((TextView)filterView.findViewById(R.id.row_title)).setText(getFilterString());
		}
		// The separator again mirrors the filter row so the dividers stay consistent.
		filterSeparator.setVisibility(filterView.getVisibility());
		
		View sortView = homeMenuView.findViewWithTag(SORT_VIEW);
		// The sort row is forced visible and its title is rebuilt from the current sort string.
		sortView.setVisibility(View.VISIBLE);
		((TextView)sortView.findViewById(R.id.row_title)).setText(getSortString());
	}
}
