/*
 * Shared behaviour that detail-screen activities delegate to, driven by the application's current
 * report type and its working detail. onCreate styles the screen and titles it, onResume/onPause
 * move values between the detail and the screen and register the upload-complete receiver only
 * while visible, and the menu methods build and dispatch wizard, delete and submit actions.
 * Submitting may first detour through a YouTube upload activity, whose OK result re-enters submit.
 * The waitingOnUpload flag links an upload to the broadcast that later reports its completion.
 */
package com.selriria.library.activity.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.About;
import com.selriria.library.activity.YouTubeUpload;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.detail.Multiple;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.utility.DialogUtility;

public class DetailActivityCore {

    /**
     * Request codes; EDIT_DETAILS is only checked here, and YOUTUBE_UPLOAD is both started by
     * submit and checked in onActivityResult.
     */
    public final static int EDIT_DETAILS = 300;
    public final static int YOUTUBE_UPLOAD = 301;

    private final static String TAG = DetailActivityCore.class.toString();

    private SherlockFragmentActivity activity;
    private DetailTypeWrapper detail;


    /**
     * Action the upload-complete receiver listens for; the broadcast is read for its "msg" and
     * "reportId" string extras.
     */
    public final static String INTENT_UPLOAD_COMPLETE = "com.selriria.intent.UPLOAD_COMPLETE";


    private String uploadedReportId = null;

    /**
     * Set in submit, through the holder's core, to the result of app.upload; the receiver ignores
     * broadcasts while this is false.
     */
    public void setWaitingOnUpload(boolean waitingOnUpload) {
        this.waitingOnUpload = waitingOnUpload;
    }

    private boolean waitingOnUpload = false;

    /**
     * Acts only while an upload is awaited: it records the report id, swaps the progress dialog
     * for a completion dialog showing msg, and clears the flag so a repeated broadcast shows
     * nothing.
     */
    private BroadcastReceiver mUploadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {

            if (waitingOnUpload) {
                uploadedReportId = i.getStringExtra("reportId");
                Log.d(TAG, String.format("mUploadCompleteReceiver %s %s", i.getStringExtra("msg"), uploadedReportId));
                DialogUtility.hideUploadDialog(activity);
                DialogUtility.showUploadCompleteDialog(activity, i.getStringExtra("msg"));

                waitingOnUpload = false;

            }
        }
    };

    private IntentFilter mUploadCompleteIntent = new IntentFilter(INTENT_UPLOAD_COMPLETE);

    public DetailActivityCore(SherlockFragmentActivity activity) {
        this.activity = activity;
    }

    public SherlockFragmentActivity getActivity() {
        return activity;
    }

    public void setActivity(SherlockFragmentActivity activity) {
        this.activity = activity;
    }

    public DetailTypeWrapper getDetail() {
        return detail;
    }

    public void setDetail(DetailTypeWrapper detail) {
        this.detail = detail;
    }


    /**
     * A layout of -1 skips inflation so the caller can set its own content; colours come from the
     * report type as hex without '#', so "FFFFFF" becomes "#FFFFFF", and Color.parseColor throws
     * on a malformed value.
     */
    public void onCreate(int layout) {


        AppOrderApplication app = ((AppOrderApplication) activity.getApplication());

        String bgcolor = app.getReportType() == null ? null : app.getReportType().getBackgroundColor();
        // If the layout is specified, then inflate to get the view and set the background color
        if (layout != -1) {
            View layoutView = View.inflate(activity, layout, null);
            activity.setContentView(layoutView);

            // The background_image string resource set to "true" selects the image; any other
            // value uses the report type's colour.
            if (activity.getString(R.string.background_image).equals("true")) {
                activity.getWindow().getDecorView().setBackgroundResource(R.drawable.bg_img);
            } else if (app.getReportType() != null) {
                layoutView.setBackgroundColor(Color.parseColor("#" + bgcolor));
            }
        }

        // Read before the null check below, so the working report type must exist even when the
        // screen is about to finish.
        detail = app.getWorkingReportType().getCurrent();

        if (app.getReportType() == null) {
            activity.finish();
        } else {


            String fgcolor = app.getReportType().getNavBarColor();
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + fgcolor)));

            if (activity.getString(R.string.background_image).equals("true")) {
                activity.getWindow().getDecorView().setBackgroundResource(R.drawable.bg_img);
            } else {
                activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#" + bgcolor));
            }

            String name = detail.getDetailType().getName();

            // The "root" detail is titled "New" when no report is loaded yet and "Edit" when an
            // existing report is being changed.
            if (name.equals("root")) {
                if (app.getWorkingReportType().getReport() == null) {
                    name = "New";
                } else {
                    name = "Edit";
                }
            }

            activity.getSupportActionBar().setTitle(name);

            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Runs after setContentView, so the detail can find and adjust views in the inflated
            // layout.
            detail.customizeView(activity);
        }
    }

    /**
     * Makes this screen's detail the working one, so returning to the screen by back navigation
     * restores it as current.
     */
    public void setAsCurrent() {
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();
        app.getWorkingReportType().setCurrent(detail);
    }

    public void onResume() {
        // The receiver is still registered and resume still runs even when the app is quitting,
        // which keeps registration paired with the unregister in onPause that follows finish.
        getDetail().getValue(activity);
        setAsCurrent();

        AppOrderApplication app = ((AppOrderApplication) activity.getApplication());
        if (app.isQuitting()) {
            activity.finish();
        }

        activity.registerReceiver(mUploadCompleteReceiver, mUploadCompleteIntent);
        Log.d(TAG, "resuming:" + detail.toString());
        detail.resume(activity);
    }

    public void onPause() {
        getDetail().setValue(activity);

        activity.unregisterReceiver(mUploadCompleteReceiver);
        Log.d(TAG, "pausing:" + detail.toString());
    }

    /**
     * When the detail's customizeMenu returns true it supplies its own items and none of the
     * defaults below are added; returning true always shows the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!detail.customizeMenu(activity, menu)) {
            AppOrderApplication app = ((AppOrderApplication) activity.getApplication());
            MenuInflater inflater = activity.getSupportMenuInflater();
            // Wizard navigation appears only while creating a new report; on the last wizard step
            // the next item is retitled "Done".
            if (detail.isWizard() && app.getWorkingReportType().getReport() == null) {
                inflater.inflate(R.menu.wizard, menu);
                if (detail.getDetailType().getEndWizard()) {
                    MenuItem item = menu.findItem(R.id.next);
                    item.setTitle("Done");
                }
            }

            if (detail.getParent() != null)
                Log.i(TAG, "onCreateOptionsMenu parent:" + detail.getParent().getClass().toString());
            else
                Log.i(TAG, "onCreateOptionsMenu NO PARENT:" + detail.getClass().toString());
            // Entries of a Multiple parent get a delete option, handled by deleteMultiple.
            if (detail.getParent() instanceof Multiple) {
                inflater.inflate(R.menu.delete_multiple, menu);
            }

        }
        return true;
    }

    private void showAbout() {
        Intent intent = new Intent(activity, About.class);
        activity.startActivity(intent);
    }

    /**
     * Removes this entry from its parent's list of details and closes the screen.
     */
    private void deleteMultiple() {
        detail.getParent().getDetails().remove(detail);
        activity.finish();
    }

    /**
     * Saves and validates first; with pending YouTube uploads it launches the upload activity and
     * stops, resuming here from onActivityResult on RESULT_OK. The last upload argument is true
     * only when no returnTo is set, and the cast requires the activity to implement
     * DetailActivityCoreHolder.
     */
    private void submit() {
        detail.setValue(activity);
        if (detail.proceed(activity)) {
            AppOrderApplication app = (AppOrderApplication) activity.getApplication();
            if (app.getWorkingReportType().hasYouTubeUploads()) { // the video goes first; its id then goes with the report
                activity.startActivityForResult(new Intent(activity, YouTubeUpload.class), YOUTUBE_UPLOAD);
                return;
            }
            app.getWorkingReportType().setClose(false);
            boolean ret = app.upload(activity, new UploadReport(activity, app), app.getWorkingReportType().getReturnTo() == null ? true : false);
            ((DetailActivityCoreHolder)activity).getCore().setWaitingOnUpload(ret);
        }
    }

    /**
     * The detail gets the first chance at every item; unknown ids return false so the activity can
     * pass them to its default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        AppOrderApplication app = ((AppOrderApplication) activity.getApplication());
        int id = item.getItemId();

        if (!detail.onOptionsItemSelected(activity, item)) {

            if (id == R.id.reset) {
                app.reset(activity);
            } else if (id == R.id.quit) {
                app.quit(activity);
            } else if (id == R.id.deleteMultiple) {
                deleteMultiple();
            } else if (id == R.id.submit) {
                submit();
            } else if (id == R.id.next) {
                // On the last wizard step the app proceeds directly, without this screen's
                // setValue and proceed check; other steps save, validate and then advance.
                if (detail.getDetailType().getEndWizard()) {
                    app.proceed(activity);
                } else {
                    detail.setValue(activity);
                    if (detail.proceed(activity)) {
                        detail.next(activity);
                    }
                }
            } else if (id == android.R.id.home) {
                activity.onBackPressed();
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * A result of 1 from EDIT_DETAILS hides the keyboard for editedText, then returns 1 itself, so
     * each screen in the chain finishes in turn; a cancelled YouTube upload leaves the report
     * unsent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == EDIT_DETAILS && resultCode == 1) {

            InputMethodManager ims = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            View view = activity.findViewById(R.id.editedText);
            if (view != null) {
                ims.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            activity.setResult(1);
            activity.finish();
        } else if (requestCode == YOUTUBE_UPLOAD && resultCode == Activity.RESULT_OK) {
            submit();
        }
    }

    /**
     * Skips a null description, the literal text "null" and blank text; otherwise it appends the
     * description rendered from HTML in black with 10-pixel padding to vg.
     */
    public void addDescription(Activity activity, ViewGroup vg) {
        String desc = getDetail().getDetailType().getDescription();
        if (desc != null && !desc.equals("null") && !desc.trim().equals("")) {

            TextView tv = new TextView(activity);
            Log.i(TAG, desc);
            tv.setText(Html.fromHtml(desc));
            tv.setPadding(10, 10, 10, 10);
            tv.setTextColor(Color.BLACK);
            vg.addView(tv);
        }
    }
}
