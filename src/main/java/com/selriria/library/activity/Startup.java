/*
 * Launch activity that shows a splash screen, then works out who the user is, loads or downloads
 * their startup and sync data, asks for any required acceptances, configures and syncs, and hands
 * off to a home screen or the working report type. The blocking work runs on background threads
 * started by myOnCreateTask, accepted and configureTask2. Dialogs are posted through mHandler so
 * they run on the UI thread. The dialog callbacks restart the chain at showStartUpMessages,
 * accepted or myOnCreateTask. The fields startupData, syncData, userId, configured and the show*
 * flags are state shared across those threads and callbacks.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;
import com.selriria.library.xml.UserProfileParser;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The dialog fragments report back through these two listener interfaces, passing the DIALOG_* tag
 * they were shown with, and that tag picks the next step.
 */
public class Startup extends SherlockFragmentActivity
        implements AlertCancelAccept.AlertCancelAcceptListener, AlertOk.AlertOkListener {
    private static final String TAG = Startup.class.toString();

    /**
     * These are intent extras. NO_VIDEO skips playVideo and is also the only case in which
     * mShowSyncingDialog opens its progress dialog. NO_SPLASH skips the splash layout, and
     * IGNORE_SAVED_USER makes myOnCreate skip haveSavedUser.
     */
    public static final String NO_VIDEO = "NO_VIDEO";
    public static final String NO_SPLASH = "NO_SPLASH";
    public static final String IGNORE_SAVED_USER = "IGNORE_SAVED_USER";

    /**
     * Tags passed to DialogUtility and matched in onOkAlertOk and onAcceptAlertCancelAccept;
     * DIALOG_NO_GCM_ID has no case in either switch.
     */
    private static final int DIALOG_DONT_RUN = 4;
    private static final int DIALOG_NEW_VERSION = 5;
    private static final int DIALOG_STARTUP_MESSAGE = 6;
    private static final int DIALOG_NO_CONNECTIVITY = 7;
    private static final int DIALOG_NO_GCM_ID = 8;
    protected static final int DIALOG_QUIT = 1;
	private static final int DIALOG_PRIVACY_POLICY = 2;
	private static final int DIALOG_TERMS_CONDITIONS = 3;
    /**
     * This file holds the file name of the current startup data record. proceedStep1 writes it and
     * getSavedStartupData reads it to find the saved user on the next launch.
     */
    public static final String LOGGED_IN_FILE = "loggedIn.txt";
    /**
     * Its contents are compared with the current version name only to choose a log message.
     */
    private static final String VERSION_FN = "version.txt";

    protected StartupData startupData;
    protected SyncData syncData;
    /**
     * Each flag starts true and is cleared when its dialog is accepted. showStartUpMessages reads
     * them in the order privacy, terms, message.
     */
    protected boolean showPrivacyPolicy = true;
    protected boolean showTermsConditions = true;
    protected boolean showStartUpMessage = true;
    /**
     * Replaced by the stored profile id, the newly created profile id, or the user in saved
     * startup data before any server call uses it.
     */
    protected String userId = "-1";
    /**
     * Set only by haveSavedUser; accepted() uses it to choose between syncing straight away and
     * running the full configuration.
     */
    protected boolean configured = false;

    /**
     * Created on the UI thread with the activity, so runnables posted from worker threads run on
     * the main thread.
     */
    protected final Handler mHandler = new Handler();
    protected ProgressDialog progressDialog;
    /**
     * Set when an alert is shown and cleared in the callbacks; only mShowSyncingDialogForce reads
     * it, to avoid opening a progress dialog over an alert.
     */
    private boolean showingDialog = false;

    // sync stuff
    protected boolean syncCancelled = false;

    @Override
    public void onCreate(Bundle icicle) {
        Log.i(TAG, "onCreate()");
        // Window features must be requested before any content view is set, so these come before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(icicle);
        try {
            // A Crashlytics failure is only logged, so startup continues without crash reporting.
            Crashlytics.start(this);
        } catch (Exception e) {
            Log.e(TAG, "Crashlytics could not start!!!");
            e.printStackTrace();
        }
        if (!getIntent().getBooleanExtra(Startup.NO_SPLASH, false)) {
            setContentView(R.layout.splash);
        }
        if (!getIntent().getBooleanExtra(Startup.NO_VIDEO, false)) {
            playVideo();
        }
        startAnimation();
    }

    /**
     * Empty hook; subclasses can override it to play an intro video unless NO_VIDEO is set.
     */
    protected void playVideo() {
    }

    /**
     * Empty hook that subclasses can override to animate the splash screen.
     */
    protected void startAnimation() {
    }

    @Override
    public void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);
        myOnCreateTask();
    }

    /**
     * Runs myOnCreate on a new thread because it makes blocking GCM registration and server calls.
     * The no-connectivity Retry button calls this again to restart from the top.
     */
    protected void myOnCreateTask() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The stored version name is used only for logging here.
                String vn = getVersionName();
                String fn = Utilities.createFile(Startup.this, VERSION_FN);
                String oldVn = Utilities.readFileOrNull(fn);
                if (!vn.equals(oldVn)) {
                    Log.i(TAG, "New version name!!!!");
                } else {
                    Log.i(TAG, "Still on version " + vn);
                }
                myOnCreate();
            }
        };
        thread.start();
    }

    /**
     * Returns "" if the package cannot be found; a null versionName becomes the string "null"
     * through the concatenation.
     */
    private String getVersionName() {
        String ret = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ret = pinfo.versionName + "";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }

    /**
     * The version code as text, compared with the profile's stored app version in updateGcmRegId.
     */
    private String getVersionCode() {
        String ret = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ret = pinfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }

    /**
     * Called from the worker thread. For a recoverable error code it posts the Play Services error
     * dialog to the UI thread, and dismissing or cancelling that dialog finishes the activity. The
     * error cases fall through into default, so they return false just like unknown codes, which
     * show no dialog.
     */
    private boolean checkGooglePlayServices() {
        boolean result;
        final int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SUCCESS:
                result = true;
                break;

            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                runOnUiThread(new Runnable() {
                    public void run() {
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCheck,
                                Startup.this, 0);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                });
            default:
                result = false;
        }
        return result;
    }

    /**
     * Stops at once if Play Services are unavailable. If the short-circuit calls haveSavedUser and
     * it returns true, that call has already driven the rest of startup. Otherwise the user comes
     * from the stored profile or is created on the server, and configure1 downloads everything.
     */
    protected void myOnCreate() {
        if (checkGooglePlayServices()) {
            // Because of the short-circuit, IGNORE_SAVED_USER stops haveSavedUser from running at
            // all, together with its loading and proceeding side effects.
            if (getIntent().getBooleanExtra(IGNORE_SAVED_USER, false) || !haveSavedUser()) {
                userId = getOriginalId();
                if (userId == null) {
                    String gcmRegId = getGcmRegId();
                    // When push is optional, a missing registration id only brings up a notice and
                    // a second attempt through updateGcmRegId, and the unregistered user is still
                    // created.
                    if (gcmRegId == null && getString(R.string.require_push_notification).equals("false")) {
                        showNoGCMIdDialog();
                        updateGcmRegId();
                    }
                    UserProfile userProfile = new StartupDataParser().createUnRegisteredUser(this, gcmRegId);
                    // Aborts with the retry dialog if the server returned no profile, or returned
                    // no id while push notifications are required.
                    if (userProfile == null || (userProfile.getId() == null
                            && getString(R.string.require_push_notification).equals("true"))) {
                        showNoConnectivityDialog();
                        return;
                    }
                    userId = userProfile.getId();
                    Parser.saveXml(this, userProfile);
                }
                configure1(this);
            }
        }
    }

    /**
     * Acts only when the profile's stored app version differs from the current version code, which
     * covers the first run and runs after an update. It re-registers with GCM, sends the id to the
     * server only if the profile already has a server id, and stamps the version. If the id is
     * missing while push is required, nothing is stamped, so the next call tries again.
     */
    protected void updateGcmRegId() {
        UserProfile userProfile = new UserProfileParser().getUserProfile(this);
        if (userProfile == null) {
            userProfile = new UserProfile();
        }
        if (!getVersionCode().equals(userProfile.getAppVersion())) {
            String id = getGcmRegId();
            if (id == null && getString(R.string.require_push_notification).equals("true")) {
                showNoConnectivityDialog();
            } else {
                // if id ok then update the network and send the user profile
                userProfile.setGcmRegId(id);
                if (userProfile.getId() != null) {
                    new UserProfileParser().updateGcmId(this, userProfile);
                }
                userProfile.setAppVersion(getVersionCode());
                Parser.saveXml(this, userProfile);
            }
        }
    }

    /**
     * Returns null when no profile is stored, which myOnCreate treats as the signal to create a
     * new user.
     */
    private String getOriginalId() {
        UserProfile userProfile = new UserProfileParser().getUserProfile(this);
        return userProfile == null ? null : userProfile.getId();
    }

    /**
     * Blocking network registration, so it must stay off the UI thread; it returns null when
     * registration throws IOException.
     */
    private String getGcmRegId() {
        String ret = null;
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String projectId = getString(R.string.google_project_id);
            ret = gcm.register(projectId);
        } catch (IOException ex) {
            Log.e(TAG, "Error :" + ex.getMessage());
        }
        return ret;
    }

    /**
     * Returns false when there is no usable saved login, so myOnCreate creates the user and
     * configures. It returns true once a saved user with a password was found, and in that case it
     * has already either stopped at dontRun, posted a message dialog, proceeded, or configured.
     */
    protected boolean haveSavedUser() {
        boolean result = true;
        getSavedStartupData(this);
        if (startupData != null && syncData == null) {
            // Startup data exists but sync data does not, so the sync record is fetched again
            // before deciding.
            downloadSyncData();
        }
        if (startupData != null && syncData != null) {
            int userNumber = -1;
            try {
                // A non-numeric user leaves -1, so "abc" or "-1" both count as no saved user, just
                // like a null password or the literal text "null".
                userNumber = Integer.parseInt(startupData.getUser());
            } catch (Exception ignored) {
            }
            if (startupData.getUser() == null
                    || userNumber <= -1
                    || startupData.getPassword() == null
                    || startupData.getPassword().equals("null")) {
                result = false;
            } else if (dontRun()) {
                // nothing to do
            } else {
                Log.i(TAG, "Welcome back " + startupData.getUser());
                startupData.setRestarts(startupData.getRestarts() + 1);
                Downloader downloader = new Downloader(this);
                configured = downloader.configured(syncData);
                // When messages are pending, the flow resumes from the dialog callbacks through
                // accepted(), which sees configured as true and only syncs.
                if (configured) {
                    Log.i(TAG, "was configured");
                    if (!syncCancelled) {
                        if (!showStartUpMessages()) {
                            proceedStep1();
                        }
                    }
                } else {
                    Log.i(TAG, "need configuring");
                    // The true argument makes configure2 show the syncing dialog rather than the
                    // configuring one.
                    configure2(true);
                }
            }
        } else {
            Log.d(TAG, "no saved login");
            result = false;
        }
        return result;
    }

    // In case the original sync data download failed
    protected void downloadSyncData() {
        // userId here is the value getSavedStartupData took from the saved startup data.
        syncData = new SyncDataParser().fromServer(this, userId);
        Parser.saveXml(this, syncData);
    }

    // ####################### HANDLE DIALOG INTERACTION ############
    @Override
    public void onCancelAlertCancelAccept(int tag) {
        finish();
    }

    @Override
    public void onAcceptAlertCancelAccept(int tag) {
        showingDialog = false;
        switch (tag) {
            case Startup.DIALOG_PRIVACY_POLICY: {
                setPrivacyPolicyInSync(Startup.this);
                showPrivacyPolicy = false;
                if (!showStartUpMessages()) {
                    accepted();
                }
                break;
            }
            case Startup.DIALOG_TERMS_CONDITIONS: {
                setTermsConditionsInSync(Startup.this);
                showTermsConditions = false;
                if (!showStartUpMessages()) {
                    accepted();
                }
                break;
            }
            case Startup.DIALOG_NO_CONNECTIVITY: {
                myOnCreateTask();
                break;
            }
        }
    }

    /**
     * Called on the UI thread from dialog callbacks, so both branches move the blocking sync or
     * configuration onto a new thread. configured is false after a fresh configure1, which sends
     * this path to configureTask2.
     */
    private void accepted() {
        if (configured) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    proceedStep1();
                }
            };
            thread.start();
        } else {
            configureTask2();
        }
    }

    /**
     * The sync record's version takes precedence over the startup record's. The saved value is
     * what getSavedStartupData compares to decide whether to show the terms again.
     */
    private void setTermsConditionsInSync(Context context) {
        UserSettings settings = getUserSettings(context);
        String version = startupData.getTermsConditionsVersion();
        if (syncData != null) {
            version = syncData.getTermsConditionsVersion();
        }
        settings.setTermsConditionsVersion(version);
        Parser.saveXml(context, settings);
    }

    /**
     * Same as the terms: record the accepted privacy version, preferring the sync record's, so a
     * matching version is not asked for again.
     */
    private void setPrivacyPolicyInSync(Context context) {
        UserSettings settings = getUserSettings(context);
        String version = startupData.getPrivacyPolicyVersion();
        if (syncData != null) {
            version = syncData.getPrivacyPolicyVersion();
        }
        settings.setPrivacyPolicyVersion(version);
        Parser.saveXml(context, settings);
    }

    protected void showNoConnectivityDialog() {
        // Accepting (Retry) reruns myOnCreateTask and cancelling finishes the activity.
        showingDialog = true;
        DialogUtility.showAlertCancelAccept(this, "No Connectivity", "Unable to communicate with the internet.",
                "Retry", DIALOG_NO_CONNECTIVITY);
    }

    protected void showNoGCMIdDialog() {
        // Its tag has no case in onOkAlertOk, so pressing OK only clears showingDialog.
        showingDialog = true;
        DialogUtility.showAlertOk(this, "No GCM Id", "Your device does not have a valid GCM Id.", DIALOG_NO_GCM_ID,
                false);
    }

    @Override
    public void onOkAlertOk(int tag) {
        showingDialog = false;
        switch (tag) {
            case Startup.DIALOG_NEW_VERSION: {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final String appName = getPackageName();
                intent.setData(Uri.parse(String.format("market://details?id=%s", appName)));
                startActivity(intent);
                finish();
                break;
            }
            case Startup.DIALOG_DONT_RUN: {
                finish();
                break;
            }
            case Startup.DIALOG_STARTUP_MESSAGE: {
                showStartUpMessage = false;
                // The alert is hidden explicitly before showStartUpMessages may post the next one.
                DialogUtility.hideAlertOk(this);
                if (!showStartUpMessages()) {
                    accepted();
                }
                break;
            }
            case Startup.DIALOG_QUIT: {
                finish();
                break;
            }
        }
    }

    // ############################################ MY STARTUP STUFF
    // ############################

    private UserSettings getUserSettings(Context context) {
        UserSettings settings = new SettingsParser().getSettings(context, startupData.getUser());
        if (settings == null) {
            settings = new UserSettings(startupData.getUser());
            Parser.saveXml(context, settings);
        }
        return settings;
    }

    /**
     * Runs on its own thread. It downloads "<app_id>-submit.mp3" from app_order_url + "r/audio/"
     * into the files directory, unless the saved submit version matches the sync one and the file
     * already exists. For app_id "x" the URL ends in "r/audio/x-submit.mp3". The version is
     * recorded only after a complete copy, so a failure is just logged and retried on the next
     * launch.
     */
    private void downloadAudioTask() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String fn = String.format("%s-submit.mp3", getString(R.string.app_id));
                File file = new File(getFilesDir(), fn);
                if (startupData.getLastSubmitVersion().equals(syncData.getSubmitVersion()) && file.exists()) {
                    Log.d(TAG, "Using old submit audio");
                } else {
                    Log.d(TAG, "Getting new submit audio");
                    String url = String.format("%sr/audio/%s", getString(R.string.app_order_url), fn);
                    Log.d(TAG, url);
                    try {
                        URL fileUrl = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoOutput(true);
                        connection.connect();

                        FileOutputStream out = new FileOutputStream(getFileStreamPath(fn));
                        InputStream input = connection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = input.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                        out.close();
                        // Recording the version only after a successful copy lets the next launch
                        // skip the download.
                        startupData.setLastSubmitVersion(syncData.getSubmitVersion());
                        Parser.saveXml(Startup.this, startupData);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        };
        thread.start();
    }

    /*
	 * ###################### DOWNLOAD CONFIGURATION
	 * ######################################
	 */
    protected void configure1(Activity activity) {
        mHandler.post(mShowSyncingDialog);
        showPrivacyPolicy = true;
        showTermsConditions = true;
        startupData = new StartupDataParser().getUserStartupDataFromServer(activity, userId);
        if (startupData != null) {
            // Tagging the record with userId keeps its settings key and file names tied to this
            // user.
            startupData.setUser(userId);
        }
        syncData = new SyncDataParser().fromServer(activity, userId);
        if (startupData != null && syncData != null) {
            saveUser();
            if (dontRun()) {
                // nothing to do
            } else if (!showStartUpMessages()) {
                configure2(false);
            }
        } else {
            showNoConnectivityDialog();
        }
    }

    /**
     * The password is copied from the stored profile before saving, so on the next launch
     * haveSavedUser's password check passes.
     */
    protected void saveUser() {
        setUserNameAndPassword();
        Parser.saveXml(this, startupData);
        Parser.saveXml(this, syncData);
    }

    /**
     * Blocking; it runs on whatever thread called it. Any exception from downloader.configure or
     * the proceed steps brings up the retry dialog instead of continuing.
     */
    protected void configure2(boolean beenThere) {
        Downloader downloader = new Downloader(this);
        try {
            if (beenThere) {
                mHandler.post(mShowSyncingDialog);
            } else {
                mHandler.post(mShowConfiguringDialog);
            }
            downloader.configure(syncData);
            proceedStep1();
        } catch (Exception e) {
            e.printStackTrace();
            showNoConnectivityDialog();
        }
    }

    /**
     * Shows the configuring dialog at once on the UI thread, then runs the configuration on a new
     * thread.
     */
    protected void configureTask2() {
        mHandler.post(mShowConfiguringDialog);
        Thread thread = new Thread() {
            @Override
            public void run() {
                configure2(false);
            }
        };
        thread.start();
    }

    /**
     * Expects a stored profile; it reads the password from there rather than from the server data.
     */
    protected void setUserNameAndPassword() {
        UserProfile userProfile = new UserProfileParser().getUserProfile(this);
        startupData.setPassword(userProfile.getPassWord());
    }

    /**
     * Posts at most one dialog per call, in the order privacy, terms, message, and returns true
     * when one was posted so the caller waits for its callback. For example, with privacy and
     * terms both pending, the first call posts privacy. After acceptance the next call posts
     * terms, and the third call returns false so startup continues. A null text skips that dialog.
     */
    protected boolean showStartUpMessages() {
        boolean result = true;
        if (showPrivacyPolicy && startupData.getPrivacyPolicy() != null) {
            Log.i(TAG, "show privacy policy");
            mHandler.post(mShowPrivacyPolicyDialog);
        } else if (showTermsConditions && startupData.getTermsConditions() != null) {
            Log.i(TAG, "show terms and conditions");
            mHandler.post(mShowTermsConditionDialog);
        } else if (showStartUpMessage && startupData.getAppStartupMessage() != null) {
            mHandler.post(mShowStartupMsgDialog);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Any non-blank dontRun text blocks startup. The saved sync record is deleted so it is
     * downloaded again next time. The text becomes the message of an update dialog when newVersion
     * is "true", and of an exit dialog otherwise, and both finish on OK.
     */
    protected boolean dontRun() {
        boolean result;
        if (syncData.getDontRun() == null || syncData.getDontRun().trim().equals("")) {
            result = false;
        } else {
            Parser.deleteXml(this, syncData);
            if (syncData.getNewVersion() != null && syncData.getNewVersion().equals("true")) {
                mHandler.post(mShowNewVersionDialog);
            } else {
                mHandler.post(mShowDontRunDialog);
            }
            result = true;
        }
        return result;
    }

    /**
     * Runs on a worker thread because Downloader.sync blocks. It registers the startup data with
     * the application and writes the pointer file for the next launch. It then restores uploads,
     * starts the location and download services, syncs, refreshes the GCM id, and moves to
     * proceedStep2.
     */
    private void proceedStep1() {
        Log.i(TAG, "proceedStep1(): " + startupData.fileName());
        AppOrderApplication app = ((AppOrderApplication) getApplication());
        app.setStartupData(startupData);

        // touch loggedIn.txt
        File loggedInFile = new File(getFilesDir(), LOGGED_IN_FILE);
        // Writing the startup data file name here is what lets getSavedStartupData find this user
        // on the next launch.
        Utilities.writeStringToFile(loggedInFile, startupData.fileName());

        app.restoreBackgroundUpload();

        app.setReportType();
        startService(new Intent(this, LocationService.class));

        String msg = new Downloader(this).sync(app);
        Log.i(TAG, "sync msg: " + msg);
        startSyncService();
        updateGcmRegId();
        proceedStep2();
    }

    protected void startSyncService() {
        startService(new Intent(this, DownloadService.class));
    }

    /**
     * Starts the audio download in the background and restores any working report type. It then
     * either starts its current step (Home) or opens the configured home screen. It finishes the
     * activity in every case.
     */
    protected void proceedStep2() {
        downloadAudioTask();

        AppOrderApplication app = ((AppOrderApplication) getApplication());

        Log.i(TAG, "proceedStep2(): " + app.getWorkingReportType());
        if (app.getWorkingReportType() != null) {
            ReportType reportType = app.getWorkingReportType().getReportType(this);
            app.setReportType(reportType);
            app.getWorkingReportType().start();
            app.setReportTypeAndDetailWrappers(app.getReportType(), null);
        }

        if (Utilities.getHomeClass(this).equals(Home.class)) {
            Log.i(TAG, "normal citizen");
            if (app.getWorkingReportType() != null) {
                app.getWorkingReportType().getCurrent().start(this);
            }
        } else {
            // The wait runs on the worker thread, so only the splash stays up. An interval that
            // does not parse skips the wait.
            if (getResources().getString(R.string.hold_splash).equalsIgnoreCase("true")) {
            	Log.i(TAG, "splash held checked true");
                try {
                    Thread.sleep(Integer.parseInt(getResources().getString(R.string.hold_splash_interval)));
                } catch (Exception ignored) {
                }
            }
            Log.i(TAG, "citizen with a home screen, gcm intent: " + getIntent().getStringExtra("GCM_INTENT"));
            // Copying the launching intent carries its extras to the home screen; GCM_INTENT is
            // then normalised to "true".
            Intent intent = new Intent(getIntent());
            if (getIntent().getStringExtra("GCM_INTENT") != null) {
                intent.putExtra("GCM_INTENT", "true");
            }
            intent.setClass(this, Utilities.getHomeClass(this));
            // CLEAR_TOP with SINGLE_TOP reuses an existing home instance in the task instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    /*
	 * ###################### GET SAVED SYNC AND STARTUP DATA
	 * ######################################
	 */
    protected void getSavedStartupData(Context context) {
        syncData = null;
        startupData = null;
        showPrivacyPolicy = true;
        showTermsConditions = true;
        File loggedInFile = new File(context.getFilesDir(), LOGGED_IN_FILE);
        if (loggedInFile.exists()) {
            String startupDataFile;
            try {
                startupDataFile = Utilities.readFile(loggedInFile.getPath());
            } catch (IOException e) {
                return;
            }
            startupData = new StartupDataParser().getStartupDataFromDisk(context, startupDataFile);
            if (startupData != null) {
                userId = startupData.getUser();
                AppOrderApplication app = ((AppOrderApplication) getApplication());
                app.setStartupData(startupData);
                syncData = new SyncDataParser().fromDisk(context, new SyncData(startupData.getUser()).fileName());
                if (syncData != null) {
                    UserSettings settings = getUserSettings(context);
                    showPrivacyPolicy = !syncData.getPrivacyPolicyVersion().equals(settings.getPrivacyPolicyVersion());
                    showTermsConditions = !syncData.getTermsConditionsVersion().equals(
                            settings.getTermsConditionsVersion());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    /*
	 * ###################### THREADS
	 * ######################################
	 */
    // PROGRESS DIALOGS
    protected final Runnable mShowSyncingDialog = new Runnable() {
        @Override
        public void run() {
            if (getIntent().getBooleanExtra(Startup.NO_VIDEO, false)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(Startup.this, null, getString(R.string.sync_msg));
            }
        }
    };

    /**
     * Ignores NO_VIDEO but will not open while an alert is showing.
     */
    protected final Runnable mShowSyncingDialogForce = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!showingDialog) {
                progressDialog = ProgressDialog.show(Startup.this, null, getString(R.string.sync_msg));
            }
        }
    };

    /**
     * Always replaces any current progress dialog with the configuration one.
     */
    protected final Runnable mShowConfiguringDialog = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(Startup.this, "Configuration", getString(R.string.configure_msg));
        }
    };

    protected final Runnable mHideConfiguringDialog = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    // THREADS TO SHOW STARTUP MESSAGES
    final Runnable mShowPrivacyPolicyDialog = new Runnable() {
        @Override
        public void run() {
            showingDialog = true;
            DialogUtility.showAlertCancelAccept(Startup.this, "Privacy Policy", startupData.getPrivacyPolicy(),
                    DIALOG_PRIVACY_POLICY);
        }
    };

    final Runnable mShowTermsConditionDialog = new Runnable() {
        @Override
        public void run() {
            showingDialog = true;
            DialogUtility.showAlertCancelAccept(Startup.this, "Terms and Conditions",
                    startupData.getTermsConditions(), DIALOG_TERMS_CONDITIONS);
        }
    };

    final Runnable mShowStartupMsgDialog = new Runnable() {
        @Override
        public void run() {
            showingDialog = true;
            DialogUtility.showAlertOk(Startup.this, "Alert", startupData.getAppStartupMessage(), DIALOG_STARTUP_MESSAGE, true);
        }
    };

    /**
     * The dontRun text is the message, with an "Update" button that opens the store listing in
     * onOkAlertOk.
     */
    final Runnable mShowNewVersionDialog = new Runnable() {
        @Override
        public void run() {
            showingDialog = true;
            DialogUtility.showAlertOk(Startup.this, "New Version", syncData.getDontRun(), "Update", DIALOG_NEW_VERSION, true);
        }
    };

    final Runnable mShowDontRunDialog = new Runnable() {
        @Override
        public void run() {
            showingDialog = true;
            DialogUtility.showAlertOk(Startup.this, "Exiting Application", syncData.getDontRun(), DIALOG_DONT_RUN, true);
        }
    };


}
