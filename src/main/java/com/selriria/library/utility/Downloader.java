/*
 * Synchronises locally stored report types, records, icons and startup data with the server. It
 * does this by comparing a sync-data document kept on disk against a fresh one fetched from the
 * server. sync loads both into the sdOld and sdNew fields and builds the application's download
 * list from their version differences. While a notification is shown, it refreshes startup data
 * and runs each queued download; the old document is updated and saved after each successful
 * download, and the new document is saved at the end. configured, configure and reset work from a
 * given SyncData instead, checking for or fetching the per-report-type .rt and .records files in
 * the app's files directory.
 */
package com.selriria.library.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.DownloadList;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Download;
import com.selriria.library.domain.DownloadRecords;
import com.selriria.library.domain.DownloadReportType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.StatusIcon;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.SyncReportType;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;
import com.selriria.library.xml.ReportTypeParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
	Context context;
	private static final String TAG = Downloader.class.toString();
	/**
	 * sync sets these two fields: sdOld is loaded from disk and sdNew is fetched from the server.
	 * The private comparison and download helpers read them, so those helpers are only valid after
	 * sync has set both.
	 */
	private SyncData sdOld;
	private SyncData sdNew;
	public static String DONT_RUN = "DONT_RUN";
	public Downloader(Context context) {
	   this.context = context;
	}
	/**
	 * Returns a status string. It is "not ready" when the app has no user, "no sync file:" plus
	 * the file name when no local sync data exists, and "no connectivity" when the server copy
	 * cannot be fetched. Otherwise it is "sync completed" after work was done, or "in sync" when
	 * nothing differed.
	 */
	public String sync(AppOrderApplication app) {
		String ret = "";
		
		if (app != null && app.getStartupData() != null && app.getStartupData().getUser() != null) {
			// mNM is assigned only here, and showNotification and hideNotification both need it
			// set.
			mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		sdOld = new SyncDataParser().fromDisk(context, new SyncData(app.getStartupData().getUser()).fileName());
		if (sdOld == null) {	
			ret = "no sync file:" + new SyncData(app.getStartupData().getUser()).fileName();
		} else {
			sdNew = new SyncDataParser().fromServer(context, app.getStartupData().getUser());
			if (sdNew == null) {
				ret = "no connectivity";
				// Returns before any notification is shown, so nothing needs hiding.
				return ret;
			}
			 // Builds the app's download list before the condition below reads its size.
			 setDownloadList(app);
			if (app.getDownloads().size() > 0 || startupDataChanged() || dontRunChanged()) {
				showNotification();
				if (startupDataChanged()) {
						StartupData startupData = new StartupDataParser().getUserStartupDataFromServer(app, sdOld.getUserId());
						if (startupData != null) {
							// The server copy is filled with local fields before saving: username,
							// password, restart count and user type are carried over from the
							// current startup data.
							startupData.setUsername(app.getStartupData().getUsername());
							startupData.setPassword(app.getStartupData().getPassword());
							startupData.setRestarts(app.getStartupData().getRestarts());
							startupData.setUserTypeId(app.getStartupData().getUserTypeId());
							Parser.saveXml(app, startupData);
							
							app.setStartupData(startupData);
							// Records the new app version in the old sync data and saves it at
							// once. It then broadcasts an intent whose action is the package name
							// with INTENT_NEW_STARTUP_DATA appended directly, with no separator.
							sdOld.setAppVersion(sdNew.getAppVersion());
							Parser.saveXml(app, sdOld);
							app.sendBroadcast(new Intent(context.getPackageName() + "INTENT_NEW_STARTUP_DATA"));
						} else {
							Log.e(TAG,"Unable to download startup data.");
							// On failure, sdNew keeps the old app and user versions, so saving it
							// below does not record the startup data as current.
							sdNew.setAppVersion(sdOld.getAppVersion());
							sdNew.setUserVersion(sdOld.getUserVersion());
						}
					
				}
				if (app.getDownloads().size() > 0) {
				  download(app);
				}
				// The notification is cancelled and sdNew is saved even when individual downloads
				// failed, because download logs each failure and moves on.
				hideNotification();
				Parser.saveXml(context, sdNew);
				ret = "sync completed";
			} else {
				ret = "in sync";
			}
		}
	 } else {
		 ret = "not ready";
	 }
	 return ret;
	}
	private boolean dontRunChanged() {
		// Reports a change when exactly one side is null, or when both are non-null and unequal;
		// both null or equal means unchanged. For example, old "x" with new null gives true, and
		// old "x" with new "x" gives false.
		boolean ret = true;
		if ((sdNew.getDontRun() == null && sdOld.getDontRun() != null) ||
				(sdNew.getDontRun() != null && sdOld.getDontRun() == null) ) {
			ret = true;
		} else if (sdNew.getDontRun() == null && sdOld.getDontRun() == null) {
			ret = false;
		} else  if (sdNew.getDontRun().equals(sdOld.getDontRun())) {
			ret = false;
		} 
		return ret;
	}
	private boolean startupDataChanged() {
		// Assumes sdNew's app and user versions are non-null. A difference in either one means the
		// startup data must be downloaded again.
		return !sdNew.getAppVersion().equals(sdOld.getAppVersion())  ||
				!sdNew.getUserVersion().equals(sdOld.getUserVersion());
	}
	public boolean configured(SyncData sd) {
		// Returns false at the first report type whose id.rt file is missing, or whose id.records
		// file is missing when it has a reports version. An empty list yields true. For id 12, the
		// files checked are 12.rt and 12.records in the app's files directory.
		boolean ret = false;
		for(SyncReportType rt : sd.getSyncReportTypes().getSyncReportTypes()) {
			if (!reportTypeExists(rt) || (rt.hasReportsVersion() && !recordsExists(rt))) {
			  return ret;
			}
		}
	
		ret = true;
		return ret;
	}
	
	private boolean reportTypeExists(SyncReportType rt) {
		File file = new File(context.getFilesDir(), rt.getId() + ".rt");
		return file.exists();
	}
	
	private boolean recordsExists(SyncReportType rt) {
		File file = new File(context.getFilesDir(), rt.getId() + ".records");
		return file.exists();
	}

	private void saveIcon(String fileName) {
		// Nothing is inserted between the base URL resource and r/icons, so that resource must end
		// with a slash. fileName is used both in the URL and as the saved file name under icons.
		String fullUrl = String.format("%sr/icons/%s", context.getString(R.string.app_order_url),fileName)	;
		Log.i(TAG, fullUrl);
		URL myFileUrl = null;
		try{
			myFileUrl  = new URL(fullUrl);

		}catch(MalformedURLException e){
			Log.e(TAG, e.getMessage());
			return;
		}
		try
		{
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();

			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and the width call then throws.
			// Like network and file errors, that is caught below and only logged.
			Bitmap bmImg = BitmapFactory.decodeStream(is);
			String path = Utilities.createFile(context, "icons", fileName);
			Log.i(TAG, String.format("bitmap size:%d,%d", bmImg.getWidth(), bmImg.getHeight()));
			OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
			// Re-encodes the decoded image as PNG rather than writing the downloaded bytes as they
			// are.
			if (!bmImg.compress(Bitmap.CompressFormat.PNG, 100, out)){
				Log.e(TAG, String.format("Error compressing to: %s", path));
			} else {
				out.flush();
				out.close();
				File f = new File(path);
				Log.i(TAG, String.format("%s exists:%b size: %d",path,f.exists(),f.length()));
			}
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}
	}
	public void forEachDetailType(DetailType detailType) {
		// Walks the detail-type tree depth-first, fetching a node's icon when its file name is not
		// blank and then recursing into each child. getDetailTypes must not return null.
		if (detailType.getIconFileName() != null && !detailType.getIconFileName().trim().equals("")) {
			Log.i(TAG,detailType.getIconFileName());
		    saveIcon(detailType.getIconFileName());
		}
	    for (DetailType child : detailType.getDetailTypes()) {
	        forEachDetailType(child);
	    }
	}
	
	public void downloadReportType(SyncReportType rt, SyncData sd) throws Exception {
		// Fetches the full report type and saves it, then fetches every icon named by its detail
		// tree and its status icons. Errors from the fetch propagate to the caller.
		ReportType rtFull = new ReportTypeParser().getReportTypeFromServer(context,""+rt.getId(),null,sd.getUserId());
		Parser.saveXml(context, rtFull);
		forEachDetailType(rtFull.getDetailType());
		saveStatusIcons(rtFull);
		Log.i(TAG, String.format("Downloaded ReportType %d, %s",rt.getId(), "rt.getName()" ));
	}
	private void saveStatusIcons(ReportType rtFull) {
		if (rtFull.getStatusIcons() != null) {
		 for (StatusIcon si : rtFull.getStatusIcons().getStatusIcons()) {
			 Log.i(TAG,si.getIconUrl());
			 saveIcon(si.getIconFileName());
		 }
		}
		
	}
	public void downloadReports(SyncReportType rt) throws MalformedURLException, URISyntaxException {
		// Does nothing unless the sync_records string resource is exactly "true".
		if (context.getString(R.string.sync_records).equals("true")) {
		  Reports reports = new ReportParser().getFullReportsFromServer(context, ""+rt.getId());
		  Parser.saveXml(context, reports);
		  Log.i(TAG, String.format("Downloaded Reports %d, %s", rt.getId(), "rt.getName()" ));
		  Log.i(TAG, reports.toXML());
		}
	}
	public void configure(SyncData sd) throws Exception {
		// Downloads only the report types and records whose files are missing, using the same
		// checks as configured. reset below downloads all of them regardless.
		for(SyncReportType rt : sd.getSyncReportTypes().getSyncReportTypes()) {
			if (!reportTypeExists(rt)){
				downloadReportType(rt, sd);
			}
			if (rt.hasReportsVersion() && !recordsExists(rt)) {
				downloadReports(rt);
			} 
		}
	}
	public void reset(SyncData sd) throws Exception {
		for(SyncReportType rt : sd.getSyncReportTypes().getSyncReportTypes()) {
			downloadReportType(rt, sd);
			if (rt.hasReportsVersion()) {
				downloadReports(rt);
			} 
		}
	}
	public static Reports getRecords(Context context, String reportTypeId) {
		Reports ret = null;
		// Returns null when id.records does not exist in the files directory; otherwise parses it
		// from disk.
		File file = new File(context.getFilesDir(), reportTypeId + ".records");
		Log.i(TAG, "get records: " + file.getPath());
		if (file.exists()) {
			ret = new ReportParser().getFullReportsFromDisk(context, reportTypeId);
		}
		return ret;
	}
	private void setDownloadList(AppOrderApplication app)  {
		// Queues a DownloadReportType when a report type is new or its version differs. Queues a
		// DownloadRecords when its records are out of sync and the sync_records resource is
		// "true". Error history is copied from the app's current list before that list is
		// replaced, since findDownload reads it.
		List<Download>downloads = new ArrayList<Download>();
		for(SyncReportType rt : sdNew.getSyncReportTypes().getSyncReportTypes()) {
			SyncReportType old_rt = Utilities.findSyncReportType(sdOld.getSyncReportTypes().getSyncReportTypes(), rt.getId());
			if (!reportTypeInSync(rt, old_rt)) {
				  downloads.add(new DownloadReportType(rt));
			}
			if (!recordsInSync(rt, old_rt) 
					&& app.getString(R.string.sync_records).equals("true")) {
				downloads.add(new DownloadRecords(rt));
			}					
		}
		preserveErrorHistory(app, downloads);
		app.setDownloads(downloads);

	}
	
	private void download(AppOrderApplication app) {
		
		Log.i(TAG, String.format("Download %d items", app.getDownloads().size()));
		// Each failure is logged and the version is reverted through unUpdateVersion, against a
		// blank SyncReportType when the type was absent from the old data. The loop then continues
		// with the next item.
		for(Download download : app.getDownloads()) {
			SyncReportType old_rt = Utilities.findSyncReportType(sdOld.getSyncReportTypes().getSyncReportTypes(),download.getReportType().getId());
			try {
			  download.download(context, sdNew);
			  download.forceRefresh(app);
			  setInSync(app, download, old_rt);
			} catch(Exception ex) {
				Log.e(TAG,"Download of report type " + download.getReportType().getId() +  
						" failed. " + download.getClass().toString());
				Log.e(TAG, ex.toString());
				download.unUpdateVersion(old_rt == null ? new SyncReportType() : old_rt);
			}
		}
	}
	public void setInSync(AppOrderApplication app, Download download, SyncReportType old_rt) {
		// A report type absent from the old sync data gets a new entry carrying its id, appended
		// to sdOld's list. sdOld is saved after every successful download, so the disk reflects
		// each completed item even if later ones fail.
		if (old_rt == null) {
			old_rt = new SyncReportType();
			old_rt.setId(download.getReportType().getId());
			sdOld.getSyncReportTypes().getSyncReportTypes().add(old_rt);
		}
		download.updateVersion(old_rt);
		Parser.saveXml(app, sdOld);
	}
	private NotificationManager mNM;
	/**
	 * showNotification and hideNotification use the same id, so cancel removes the notification
	 * that was posted.
	 */
	private static final int NOTIFY_ID = 456;
	private void showNotification() {
		CharSequence text = "Syncing";

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);           
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setContentText(text);
		builder.setContentTitle("AppOrder");
		builder.setWhen(System.currentTimeMillis());           
		// Tapping the notification opens DownloadList.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, DownloadList.class), 0);
		builder.setContentIntent(contentIntent);
		Notification notification = builder.getNotification();
		mNM.notify(NOTIFY_ID, notification);
	}

	private void hideNotification() {
		mNM.cancel(NOTIFY_ID);
	}
	private boolean recordsInSync(SyncReportType newRt,
			SyncReportType oldRt) {
		// Records are in sync when the new type has no reports version. Otherwise they need
		// downloading if the old type is missing or has no reports version; failing that, the two
		// versions are compared. For example, new version "3" with old "2" gives false, so a
		// DownloadRecords is queued.
		boolean ret = false;
		if (!newRt.hasReportsVersion()) {
			ret = true;
		} else {
			if (oldRt == null || !oldRt.hasReportsVersion()) {
			  ret = false;	
			} else {
			  ret = oldRt.getReportsVersion().equals(newRt.getReportsVersion());
			}
		}
		return ret;
	}
	private void preserveErrorHistory(AppOrderApplication app,List<Download> downloads) {
		for(Download download : downloads) {
			Download oldDl = findDownload(app,download);
			if (oldDl != null) {
				download.setErrors(oldDl.getErrors());
			}
		}
	}
	private boolean reportTypeInSync(SyncReportType newRt, SyncReportType oldRt) {
		// A report type missing from the old data is never in sync, so it is always queued.
		boolean ret = false;
		if (oldRt != null) {
		  ret = oldRt.getReportTypeVersion().equals(newRt.getReportTypeVersion());
		}
		return ret;
	}

	private Download findDownload(AppOrderApplication app, Download download) {
		// Matches on both report type id and Download subclass, so a type's report-type download
		// and its records download keep separate error histories. Returns the first match, or null
		// if there is none.
		Download ret = null;
		for(Download oldDl : app.getDownloads()) {
		  if (download.getReportType().getId().equals(oldDl.getReportType().getId()) &&
				  download.getClass().equals(oldDl.getClass())) {
			  ret = oldDl;
			  break;
		  }
		}
		return ret;
	}
}
