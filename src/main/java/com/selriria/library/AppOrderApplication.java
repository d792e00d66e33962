package com.selriria.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.R;
import com.selriria.library.activity.Startup;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Download;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.Upload;
import com.selriria.library.domain.Uploads;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.DrawableManager;
import com.selriria.library.utility.YouTubeAuth;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportTypeParser;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.UploadReportParser;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The process wide state: the user's startup data and settings, the report types being worked on,
 * the location, and the upload and download queues.
 */
public class AppOrderApplication extends Application {
	private static final String TAG = AppOrderApplication.class.toString();
	private static final String UPLOAD_EXT = ".upload.xml";
	private static final int PER_PAGE = 20;

	private StartupData startupData;
	private UserSettings settings;
	private ReportType reportType;
	private Map<String, WorkingReportType> reportTypes = new HashMap<String, WorkingReportType>();

	private Location location;
	private LatLng manualLocation;

	private Uploads uploads = new Uploads();
	private List<Download> downloads = new ArrayList<Download>();
	private Map<String, String> uuidToId = new HashMap<String, String>();
	private DrawableManager drawableManager;
	private YouTubeAuth auth;

	private String searchText;
	private Class<?> returnHere;
	private boolean visitingParent = false;
	private boolean quitting = false;

	/**
	 * True when the process was restarted and the state is gone. The activity is then finished and the
	 * application is started again from its launcher.
	 */
	public boolean wasKilled(Activity activity) {
		// A null startupData means the process was restarted and the in-memory state is gone. The
		// relaunch happens only once, because a finishing activity is not restarted again.
		boolean ret = (startupData == null);
		if (ret && !activity.isFinishing()) {
			Log.i(TAG, activity.getClass().getSimpleName() + " has no state, restarting");
			Intent intent = new Intent(activity, Startup.class);
			// Clearing the task also drops the other screens on the back stack, which would lack
			// state as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
		return ret;
	}

	// ################ STARTUP DATA AND SETTINGS

	public StartupData getStartupData() {
		return startupData;
	}

	public void setStartupData(StartupData startupData) {
		this.startupData = startupData;
		// Report types already held keep their working state; only ids not yet known are added.
		// Keys are the id as a string, e.g. 12 becomes "12".
		if (startupData != null && startupData.getReportTypes() != null) {
			for (ReportType rt : startupData.getReportTypes().getReportTypes()) {
				if (!reportTypes.containsKey(rt.getId() + "")) {
					reportTypes.put(rt.getId() + "", new WorkingReportType(rt));
				}
			}
		}
	}

	/**
	 * The id of a user who logged in on this device before with this user name and password, or null.
	 */
	public String findUser(String username, String password) {
		String ret = null;
		File[] files = getFilesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("user.") && name.endsWith(".xml");
			}
		});
		for (File file : files) {
			StartupData sd = new StartupDataParser().getStartupDataFromDisk(this, file.getName());
			// The first saved user whose name and password both match exactly wins.
			if (sd != null && username.equals(sd.getUsername()) && password.equals(sd.getPassword())) {
				ret = sd.getUser();
				break;
			}
		}
		return ret;
	}

	public UserSettings getSettings() {
		// This requires the startup data to be set.
		return getSettings(startupData.getUser());
	}

	/**
	 * The user's settings, read from disk or created the first time.
	 */
	public UserSettings getSettings(String userId) {
		// Cached settings are reused only for the same user. A new user's settings are saved at
		// once, so the next read finds them on disk.
		if (settings == null || !userId.equals(settings.getUserId())) {
			settings = new SettingsParser().getSettings(this, userId);
			if (settings == null) {
				settings = new UserSettings(userId);
				Parser.saveXml(this, settings);
			}
		}
		if (settings.getHomeScreen() == null) {
			// The resource string must parse as an int, or this throws NumberFormatException.
			settings.setHomeScreen(Integer.parseInt(getString(R.string.default_home_screen)));
		}
		return settings;
	}

	// ################ REPORT TYPES

	/**
	 * The current report type in full: one listed by the startup data (or refreshed) is read with its detail
	 * types and users.
	 */
	public ReportType getReportType() {
		// A report type without a detail type is the partial one from the startup list. It is
		// swapped for the full one held by its working report type.
		if (reportType != null && reportType.getDetailType() == null) {
			WorkingReportType wrt = getWorkingReportType(reportType.getId() + "");
			if (wrt != null) {
				reportType = wrt.getReportType(this);
			}
		}
		return reportType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
		if (reportType != null) {
			WorkingReportType wrt = reportTypes.get(reportType.getId() + "");
			if (wrt == null) {
				reportTypes.put(reportType.getId() + "", new WorkingReportType(reportType));
			} else if (reportType.getDetailType() != null) {
				wrt.setReportType(reportType);
			}
		}
	}

	/**
	 * Make the startup data's report type current, or the user's first, unless one is current already.
	 */
	public void setReportType() {
		if (reportType == null && startupData != null) {
			ReportType rt = null;
			// The literal string "null" counts as no report type.
			if (startupData.getReportType() != null && !startupData.getReportType().equals("null")) {
				rt = findReportType(startupData.getReportType());
			}
			if (rt == null && startupData.getUsersReportTypes().size() > 0) {
				rt = startupData.getUsersReportTypes().get(0);
			}
			setReportType(rt);
		}
	}

	/**
	 * The full report type (with its detail types) of the given id.
	 */
	public ReportType getReportType(String reportTypeId, Context context) {
		WorkingReportType wrt = getWorkingReportType(reportTypeId);
		return wrt == null ? null : wrt.getReportType(context);
	}

	/**
	 * The report type of the given id as the startup data lists it (without its detail types).
	 */
	public ReportType getPartialReportType(Long id) {
		ReportType ret = null;
		if (startupData.getReportTypes() != null) {
			for (ReportType rt : startupData.getReportTypes().getReportTypes()) {
				if (rt.getId().equals(id)) {
					ret = rt;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * The report type of the given id from the startup data, or else from disk.
	 */
	public ReportType findReportType(String id) {
		// The id must be numeric, or Long.valueOf throws. The startup data must be set.
		ReportType ret = getPartialReportType(Long.valueOf(id));
		if (ret == null) {
			ret = new ReportTypeParser().getReportTypeFromDisk(this, id);
		}
		return ret;
	}

	public Map<String, WorkingReportType> getReportTypes() {
		return reportTypes;
	}

	public void forceReportTypeRefresh() {
		for (WorkingReportType wrt : reportTypes.values()) {
			wrt.forceReportTypeRefresh();
		}
	}

	public void forceReportTypeRefresh(String reportTypeId) {
		WorkingReportType wrt = reportTypes.get(reportTypeId);
		if (wrt != null) {
			wrt.forceReportTypeRefresh();
		}
	}

	public WorkingReportType getWorkingReportType() {
		return reportType == null ? null : getWorkingReportType(reportType.getId() + "");
	}

	public WorkingReportType getWorkingReportType(String reportTypeId) {
		WorkingReportType wrt = reportTypes.get(reportTypeId);
		// The working report type is created and cached on first lookup. The result is null when
		// the id is found neither in the startup data nor on disk.
		if (wrt == null) {
			ReportType rt = findReportType(reportTypeId);
			if (rt != null) {
				wrt = new WorkingReportType(rt);
				reportTypes.put(reportTypeId, wrt);
			}
		}
		return wrt;
	}

	public void setWorkingReportType(String reportTypeId) {
		// The id must resolve, or this throws. Clearing quitting keeps the new report's screens
		// from finishing themselves.
		reportType = getWorkingReportType(reportTypeId).getReportType(this);
		quitting = false;
	}

	public void setWorkingReportType(WorkingReportType wrt) {
		reportType = wrt.getReportType(this);
		reportTypes.put(reportType.getId() + "", wrt);
	}

	/**
	 * Start a new report of the given type: the working report type gets fresh detail wrappers, which take the values
	 * of the details it still holds (a clone of the last report).
	 */
	public void setReportTypeAndDetailWrappers(ReportType rt, String parent) {
		WorkingReportType wrt = getWorkingReportType(rt.getId() + "");
		// The old details are read before setDetailWrappers replaces them, so they still hold the
		// last report's values to copy.
		DetailTypeWrapper details = wrt.getDetails();
		ReportType type = wrt.getReportType(this);
		wrt.setDetailWrappers(type, parent, this);
		if (details != null) {
			Report last = new Report();
			last.setDetails(details.toDetail().getDetails());
			wrt.setDetails(DetailTypeWrapper.factory(type.getDetailType(), type.getWizard(), last));
			wrt.setCurrent(wrt.getDetails());
		}
		// Starting a report ends any earlier quit.
		quitting = false;
	}

	// ################ REPORT LIFECYCLE (the detail screens' menu)

	/**
	 * Clear what was entered and start the report over.
	 */
	public void reset(SherlockFragmentActivity activity) {
		WorkingReportType wrt = getWorkingReportType();
		wrt.getDetails().reset(activity);
		wrt.getDetails().start(activity);
	}

	/**
	 * Leave the report: every detail screen of it finishes when it resumes.
	 */
	public void quit(SherlockFragmentActivity activity) {
		// This stays set until a report is started again through setWorkingReportType or
		// setReportTypeAndDetailWrappers.
		quitting = true;
		activity.finish();
	}

	public boolean isQuitting() {
		return quitting;
	}

	/**
	 * End the wizard at the current detail: the report's root moves on to the review.
	 */
	public void proceed(SherlockFragmentActivity activity) {
		// The activity must implement DetailActivityCoreHolder, or the cast throws. The entered
		// value is stored before proceed checks it.
		DetailTypeWrapper detail = ((DetailActivityCoreHolder) activity).getCore().getDetail();
		detail.setValue(activity);
		if (detail.proceed(activity)) {
			getWorkingReportType().getDetails().next(activity);
		}
	}

	/**
	 * Forget the report lists held in memory so that they are fetched again.
	 */
	public void refresh(Activity activity) {
		for (WorkingReportType wrt : reportTypes.values()) {
			wrt.setReports(null);
			wrt.setReports_map(null);
			wrt.getFullReports().clear();
			wrt.clearDates();
		}
	}

	// ################ UPLOADS AND DOWNLOADS

	public Uploads getUploads() {
		return uploads;
	}

	public boolean upload(FragmentActivity activity, Upload upload) {
		return upload(activity, upload, true);
	}

	/**
	 * Queue an upload (its file is already saved) and start the upload service. With showDialog the upload
	 * dialog is shown and true returned: the caller waits for the completion broadcast. Without, the
	 * activity closes its chain of screens (result 1) and false is returned.
	 */
	public boolean upload(FragmentActivity activity, Upload upload, boolean showDialog) {
		// The upload is queued before the service starts, so the service finds it.
		uploads.getUploads().add(upload);
		startService(new Intent(this, UploadService.class));
		if (showDialog) {
			DialogUtility.showUploadDialog(activity, upload.getDesc(), -1);
		} else {
			activity.setResult(1);
			activity.finish();
		}
		return showDialog;
	}

	/**
	 * Queue the uploads saved on disk by an earlier run, oldest first, and start the upload service.
	 */
	public void restoreBackgroundUpload() {
		File[] files = getFilesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(UPLOAD_EXT);
			}
		});
		// The files are sorted by path name, so the queue order follows the file names.
		Arrays.sort(files);
		for (File file : files) {
			// Files already queued in this process are skipped, so restoring twice adds no
			// duplicates.
			if (!isQueued(file.getName())) {
				Upload upload = new UploadReportParser().getUploadReport(this, file);
				if (upload != null) {
					Log.i(TAG, "restored " + file.getName());
					uploads.getUploads().add(upload);
				}
			}
		}
		// The service starts only when the queue is not empty.
		if (uploads.getUploads().size() > 0) {
			startService(new Intent(this, UploadService.class));
		}
	}

	private boolean isQueued(String uploadFileName) {
		boolean ret = false;
		for (Upload upload : uploads.getUploads()) {
			if (uploadFileName.equals(upload.getUploadFileName())) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public List<Download> getDownloads() {
		return downloads;
	}

	public void setDownloads(List<Download> downloads) {
		this.downloads = downloads;
	}

	public Map<String, String> getUuidToId() {
		return uuidToId;
	}

	// ################ LOCATION

	/**
	 * Called by the location service with each new fix.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * The place lists are sorted around: the one chosen on the map, else the last fix.
	 */
	public LatLng getLatLng() {
		// A place picked on the map wins over the last fix. The result is null when there is
		// neither.
		LatLng ret = manualLocation;
		if (ret == null && location != null) {
			ret = new LatLng(location.getLatitude(), location.getLongitude());
		}
		return ret;
	}

	public void setManualLocation(LatLng manualLocation) {
		this.manualLocation = manualLocation;
	}

	// ################ SCREENS

	public DrawableManager getDrawableManager() {
		// This is created once per process, on first use.
		if (drawableManager == null) {
			drawableManager = new DrawableManager();
		}
		return drawableManager;
	}

	public YouTubeAuth getAuth() {
		if (auth == null) {
			auth = new YouTubeAuth(this);
		}
		return auth;
	}

	public YouTubeAuth getAuth(Activity activity) {
		return getAuth();
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public int getPerPage() {
		return PER_PAGE;
	}

	public Class<?> getReturnHere() {
		return returnHere;
	}

	public void setReturnHere(Class<?> returnHere) {
		this.returnHere = returnHere;
	}

	public boolean isVisitingParent() {
		return visitingParent;
	}

	public void setVisitingParent(boolean visitingParent) {
		this.visitingParent = visitingParent;
	}

	public void share(Activity activity) {
		String name = getString(R.string.app_name);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		intent.putExtra(Intent.EXTRA_TEXT, String.format(
				"%s is available for Android:\r\n\r\nhttps://play.google.com/store/apps/details?id=%s", name,
				getPackageName()));
		activity.startActivity(Intent.createChooser(intent, "How do you want to share?"));
	}

	public String getAttributions() {
		return "";
	}
}
