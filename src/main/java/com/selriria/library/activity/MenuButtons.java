/*
 * Home screen activity that shows a grid of action buttons (new, clone, open, map, calendar,
 * punch) plus record-type, filter and sort buttons. onCreate chooses a layout from a string
 * resource and wires each button either to launch another activity or to delegate to
 * FieldOfficerCore. It then calls configureReportType, which sets labels and visibility from the
 * application's current report type, and colorizeButtons, which paints a shared rounded
 * background. Most buttons first pass userHasReportTypes, which checks both the application's
 * report type and its working report type. One receiver, registered in onCreate, re-runs
 * configureReportType when list criteria change; another is registered in onResume and
 * unregistered in onPause.
 */
package com.selriria.library.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Utilities;

/**
 * Implements the progress dialog listener so that cancelling a progress dialog triggers
 * FieldOfficerCore's static reset.
 */
public class MenuButtons extends SherlockFragmentActivity implements Progress.ProgressDialogListener {
    /**
     * Corner radius in pixels, applied by makeButtonBackground to every button background.
     */
    private static final int RADIUS = 15;
    /**
     * Class.toString yields "class " followed by the fully qualified name, so log lines carry that
     * prefix.
     */
    private static final String TAG = MenuButtons.class.toString();
    private MenuItem searchMenuItem;
    private SlidingMenu slidingMenu;
    /**
     * Built during field initialisation, before onCreate runs, and handed this activity; menus,
     * the action bar, new reports and logout all go through it.
     */
    protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    /**
     * When non-null at onResume, it is installed as the application's report type and then
     * cleared, so it is applied at most once.
     */
    private ReportType reportType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();

        // When the application reports it was killed, none of the layout, listeners, receiver
        // registration or sliding menu below are set up.
        if (app.wasKilled(this)) {
        } else {
            // The layout resource string is compared case-insensitively; any value other than
            // "transit" falls back to the default home layout.
            if (getResources().getString(R.string.home_layout).equalsIgnoreCase("transit"))
                setContentView(R.layout.home_transit);
            else
                setContentView(R.layout.home);

            // Runs before any report-type colors are read, so later getReportType calls see the
            // selection made here.
            app.setReportType();
            String buttonColor = getString(R.color.button_color);
            // The clone button is removed from layout flow (GONE), while the punch button below is
            // only hidden (INVISIBLE) and keeps its space.
            if (getResources().getString(R.string.no_clone).equalsIgnoreCase("true")) {
                findViewById(R.id.fo_clone_button).setVisibility(View.GONE);
            }
            if (getResources().getString(R.string.no_punch).equalsIgnoreCase("true")) {
                findViewById(R.id.fo_punch_button).setVisibility(View.INVISIBLE);
            }

            // The report type stores its color without a leading '#', so "3366cc" becomes
            // "#3366cc" for Color.parseColor.
            if (app.getReportType() != null && app.getReportType().getButtonColor() != null)
                buttonColor = "#" + app.getReportType().getButtonColor();
            @SuppressWarnings("unused")
            int color = Color.parseColor(buttonColor);
            fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());

            findViewById(R.id.fo_new_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // userHasReportTypes shows a "Not Configured" alert itself when it fails, so
                    // this listener simply does nothing on failure.
                    if (userHasReportTypes()) {
                        AppOrderApplication app = (AppOrderApplication) getApplication();

                            Log.i(TAG, "WRT refersTo fieldId" + app.getWorkingReportType().getRefersToFieldId());
                        Log.i(TAG, "WRT detailtype detailtypes" + app.getReportType().getDetailType().getDetailTypes());

                        // For each detail type of the report type, every detail wrapper of the
                        // working report type is visited, so the inner work repeats once per
                        // detail type.
                        for (DetailType dt : app.getReportType().getDetailType().getDetailTypes()) {
                            Log.i(TAG, "DetailType - refersTo " + dt.getRefersTo());
                            Log.i(TAG, "DetailType - value " + dt.getValue());
                            Log.i(TAG, "DetailType - sticky " + dt.getSticky());
                            Log.i(TAG, "DetailType - type " + dt.getType());
                            Log.i(TAG, "DetailType - id " + dt.getId());
                            Log.i(TAG, "DetailType - selection " + dt.getSelection());
                            for (DetailTypeWrapper d : app.getWorkingReportType().getDetails().getDetails()) {
                                // Wrappers without a detail are skipped, because every call below
                                // dereferences the detail.
                                if (d.getDetail() != null) {
                                    Log.i(TAG, "dtw detail: " + d.getDetail());
                                    Log.i(TAG, "dtw detail detailType: " + d.getDetail().getDetailType());
                                    Log.i(TAG, "dtw detail value: " + d.getDetail().getValue());
                                    Log.i(TAG, "dtw detail refersTo: " + d.getDetail().getRefersTo());
                                    Log.i(TAG, "dtw detail findRefersTo: " + d.getDetail().findRefersTo(d.getDetail().getDetailType()));
                                    // The check uses the wrapper's detail type, but setRefersTo is
                                    // passed the detail's own detail type; it re-runs on every
                                    // outer iteration with the same argument.
                                    if (d.getDetailType().getType().equals("refersTo")) {
                                        d.getDetail().setRefersTo(d.getDetail().getDetailType());
                                            Log.i(TAG, "dtw detail findRefersTo: " + d.getDetail().findRefersTo(d.getDetail().getDetailType()).getValue());
                                            Log.i(TAG, "dtw detail findRefersTo: " + d.getDetail().findRefersTo(d.getDetail().getDetailType()).getId());
                                    }
                                }
                            }
                        }
                        // who is the owner?
                        if (app.getWorkingReportType().needsOwner(MenuButtons.this, app)) {
                            Intent intent = new Intent(MenuButtons.this, SelectOwningRecords.class);
                            intent.putExtra("create_report", "true");
                            startActivity(intent);
                        }
                        else {
                            // we need to reset details here
                            app.getWorkingReportType().setDetails(null);
                            fieldOfficerCore.startNewReport(MenuButtons.this);
                        }
                    }
                }
            });

            // Unlike the new button, this skips the owner check and does not clear the working
            // report type's details before startNewReport.
            findViewById(R.id.fo_clone_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userHasReportTypes())
                        fieldOfficerCore.startNewReport(MenuButtons.this);
                }
            });

            // Open, map and calendar each run the same report-type check before launching their
            // activity.
            findViewById(R.id.fo_open_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userHasReportTypes()) {
                        Intent intent = new Intent(MenuButtons.this, ReportList.class);
                        startActivity(intent);
                    }
                }
            });

            findViewById(R.id.fo_map_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userHasReportTypes()) {
                        Intent intent = new Intent(MenuButtons.this, ReportMap.class);
                        startActivity(intent);
                    }
                }
            });

            findViewById(R.id.fo_cal_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userHasReportTypes()) {
                        Intent intent = new Intent(MenuButtons.this, CalendarDay.class);
                        startActivity(intent);
                    }
                }
            });

            findViewById(R.id.fo_punch_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The punch button is gated on the punch-clock check rather than on report
                    // types.
                    if (fieldOfficerCore.appHasPunchClock(true)) {
                        Intent intent = new Intent(MenuButtons.this, PunchClock.class);
                        startActivity(intent);
                    }
                }
            });

            // The info button is made visible and wired only when startup data supplies a help
            // page.
            if (app.getStartupData().getHelpPage() != null) {
                ImageButton ib = (ImageButton) findViewById(R.id.info_button);
                ib.setVisibility(View.VISIBLE);
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "info button clicked");
                        fieldOfficerCore.showInfoDialog(MenuButtons.this);
                    }
                });

            }

            // findViewById returns null when the current layout has no settings view, so it is
            // wired only when present.
            if (findViewById(R.id.settings) != null) {
                findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    Log.i(TAG, "settings button clicked");
                        fieldOfficerCore.setOwner();
                    }
                });

            }

            // The record-type, filter and sort buttons launch their screens without the
            // report-type check.
            findViewById(R.id.recordType).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MenuButtons.this, SetReportType.class));
                }

            });
            findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MenuButtons.this, Filter.class));
                }

            });
            findViewById(R.id.sort).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MenuButtons.this, Sort.class));
                }

            });

            configureReportType();

            // strip the app id prefix from the user name
            String username = app.getStartupData().getUsername();
            String userAppId = getString(R.string.user_app_id);
            // A user_app_id of "-1" turns stripping off; otherwise the prefix plus one separator
            // character is dropped, e.g. id "42" and "42:user1" give "user1".
            if (!userAppId.equals("-1") && username.startsWith(userAppId))
                username = username.substring(userAppId.length() + 1);
            // Null-checked because the chosen layout may lack a username view.
            TextView un = (TextView) findViewById(R.id.username);
            if (un != null)
                un.setText(username);

            slidingMenu = new SlidingMenu(this);
            // The action is the package name with the suffix appended directly, with no separator;
            // it is unregistered in onDestroy.
            registerReceiver(mReportListCriteriaChanged,
                    new IntentFilter(getApplication().getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
            // configureReportType returns early when there is no report type, so this call makes
            // sure the buttons are colored in that case too.
            colorizeButtons();
        }
    }

    private void colorizeButtons() {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        String buttonColor_s = getString(R.color.button_color);
        String buttonBorderColor_s = getString(R.color.button_background_color);
        // A report-type button color of "ffffff", in any case, counts as no custom color, and the
        // resource defaults for both fill and border are kept.
        if (app.getReportType() != null && app.getReportType().getButtonColor() != null && !app.getReportType().getButtonColor().toLowerCase().equals("ffffff")) {
            buttonColor_s = "#" + app.getReportType().getButtonColor();
            buttonBorderColor_s = "#" + app.getReportType().getButtonBorderColor();
        }
        int buttonColor = Color.parseColor(buttonColor_s);
        int buttonBorderColor = Color.parseColor(buttonBorderColor_s);
        // Without a report type, a freshly constructed ReportType supplies the default border
        // width.
        int borderWidth = app.getReportType() == null ? new ReportType().getButtonBorderWidth() : app.getReportType().getButtonBorderWidth();
        // One drawable instance is shared by all six buttons.
        Drawable buttonBackground = makeButtonBackground(buttonColor, borderWidth, buttonBorderColor);

        customizeButton(R.id.fo_clone_button, buttonBackground);
        customizeButton(R.id.fo_new_button, buttonBackground);
        customizeButton(R.id.fo_open_button, buttonBackground);
        customizeButton(R.id.fo_map_button, buttonBackground);
        customizeButton(R.id.fo_cal_button, buttonBackground);
        customizeButton(R.id.fo_punch_button, buttonBackground);
    }

    @SuppressWarnings("deprecation")
    private void customizeButton(int id, Drawable buttonBackground) {
        // Every id passed here must exist in the layout; a hidden or GONE button still has a view
        // and is styled.
        View v = findViewById(id);
        // The solid color is cleared first, then replaced by the shared drawable, and padding is
        // zeroed so the drawable fills the button.
        v.setBackgroundColor(Color.TRANSPARENT);
        Utilities.setBackground(v, buttonBackground);
        int padding = 0;
        v.setPadding(padding, padding, padding, padding);
    }

    /**
     * size is the stroke width in pixels, and borderColor is the stroke color around the filled
     * rounded rectangle.
     */
    private Drawable makeButtonBackground(int color, int size, int borderColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(RADIUS);
        gd.setStroke(size, borderColor);
        return gd;
    }

    private void configureReportType() {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // With no report type, the record-type label, sort, filter and colors are all left
        // unchanged.
        if (app.getReportType() == null)
            return;
        ((Button) findViewById(R.id.recordType)).setText(app.getReportType().getName());
        fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());

        Button sortButton = (Button) findViewById(R.id.sort);
        // Report types of type "record" hide both the sort and the filter buttons.
        if (app.getReportType().getType().equals("record")) {
            sortButton.setVisibility(View.GONE);
        } else {
            sortButton.setVisibility(View.VISIBLE);
            sortButton.setText(fieldOfficerCore.getSortString());
        }
        // make sure the zone is not null
        fieldOfficerCore.setDefaultZone();

        Button filterButton = (Button) findViewById(R.id.filter);
        // Having a zone record type id is enough to show the filter even for users without an
        // elevated role.
        boolean zone = (app.getReportType().getZoneRecordTypeId() != null);
        if (app.getReportType().getType().equals("record")) {
            filterButton.setVisibility(View.GONE);
        } else if (fieldOfficerCore.userRoleGreaterThanUser() || zone) {
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setText(fieldOfficerCore.getFilterString());
        } else {
            filterButton.setVisibility(View.GONE);
        }

        // Colors are refreshed because the report type may have changed since the last call, for
        // example after a criteria-change broadcast.
        colorizeButtons();

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // The location service is started on every resume; calling startService on a running
        // service just delivers another start command.
        startService(new Intent(this, LocationService.class));
        AppOrderApplication app = (AppOrderApplication) getApplication();
        app.setVisitingParent(false);
        if (reportType != null) {
            Log.d(TAG, "Restoring reportType");
            // The working report type's reports are cleared before the stored report type is put
            // back.
            app.getWorkingReportType().setReports(null);
            app.setReportType(reportType);
            reportType = null;
        }
        if(app.getWorkingReportType() != null) {
			// The date selection is reset on every return to this screen, but only when a working
			// report type exists.
			app.getWorkingReportType().setDateSelectionString(null);
		}
        // Registered on every resume and unregistered in onPause, so the receiver is active only
        // while the activity is in the foreground.
        registerReceiver(mNewStartupDataReceiver, new IntentFilter(MenuButtons.this.getPackageName() + "INTENT_NEW_STARTUP_DATA"));
    }

    private boolean userHasReportTypes() {
        return userHasReportTypes(true);
    }

    /**
     * With warn false, the check runs silently; it fails when the report type, the working report
     * type or the working report type's resolved report type is null.
     */
    private boolean userHasReportTypes(boolean warn) {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        boolean hasReportTypes = true;
        if (app.getReportType() == null || app.getWorkingReportType() == null || app.getWorkingReportType().getReportType(this) == null) {
            if (warn)
                DialogUtility.showAlertOk(MenuButtons.this, "Not Configured", "This application/user has not been configured to create reports.", -1, true);
            hasReportTypes = false;
        }
        return hasReportTypes;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that onPause can collapse an expanded search view.
        searchMenuItem = fieldOfficerCore.addSearchMenu(menu, null);
        fieldOfficerCore.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected:" + item.getTitle());
        boolean retVal = false;
        switch (item.getItemId()) {
            // The home icon toggles the sliding menu instead of going up; all other items are
            // handled by FieldOfficerCore, whose result is returned.
            case android.R.id.home:
                slidingMenu.toggle();
                retVal = true;
                break;
            default:
                retVal = fieldOfficerCore.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onCancelProgressDialog(int id) {
        FieldOfficerCore.cancelReset();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // Unless the current user's settings say to stay logged in, destroying this screen logs
        // the user out.
        UserSettings settings = app.getSettings(app.getStartupData().getUser());
        if (!settings.isStayLoggedIn()) {
            fieldOfficerCore.logOut(false);
        }
        // Guarded because registration happens only on the path where onCreate ran its setup, and
        // unregistering a receiver that was never registered throws.
        try {
            unregisterReceiver(mReportListCriteriaChanged);
        } catch (Exception e) {
            // noop
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        // Pairs with the registration in onResume.
        unregisterReceiver(mNewStartupDataReceiver);
    }

    private BroadcastReceiver mNewStartupDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

        }
    };

    @Override
    public void onBackPressed() {
        // Back first opens the sliding menu; only a press while it is showing finishes the
        // activity.
        if (slidingMenu.isMenuShowing()) {
            finish();
        } else {
            slidingMenu.toggle();
        }
    }

    /**
     * Re-runs configureReportType when list criteria change, updating the labels, visibility and
     * colors of the sort, filter and record-type buttons.
     */
    private BroadcastReceiver mReportListCriteriaChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            configureReportType();
        }
    };
}
