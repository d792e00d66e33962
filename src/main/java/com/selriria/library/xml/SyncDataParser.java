/*
 * Loads sync data either from a saved XML file in app storage or from the server's fast-sync
 * endpoint. The constructor maps the syncData root and its report type elements to domain classes,
 * and both paths return the cast root object.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.SyncReportType;
import com.selriria.library.domain.SyncReportTypes;

import java.io.File;

/**
 * Reads the sync data from disk or from the server
 */
public class SyncDataParser extends Parser {

	private static final String TAG = SyncDataParser.class.toString();
	public SyncDataParser(){
		elementToClass.put("syncData", SyncData.class);
		elementToClass.put("syncReportTypes", SyncReportTypes.class);
		elementToClass.put("syncReportType", SyncReportType.class);
	}
	
	
	/**
	 * Returns null when the file is missing or parsing throws; in the second case only the
	 * exception text is logged.
	 */
	public SyncData fromDisk(Context context, String filename){
		SyncData sd = null;
		
		File sdfile = new File(context.getFilesDir(), filename);
		
		if(!sdfile.exists()){
			Log.i(TAG, filename + " not found.");
			sd = null;
		}else{
			try{
				sd = (SyncData) getObject(sdfile.toURI());			
			}catch(Exception ex){
				Log.e(TAG, ex.toString());
			}			
		}
		return sd;
	}

	public SyncData fromServer(Context context, String userId){
		
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		
		
		// Both version fields stay "undetermined" when the package manager cannot find this
		// package, so the request is still sent.
		String versionName = "undetermined";
		String versionNumber = "undetermined";
	    try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
			versionNumber = "" + pinfo.versionCode;
			
	    }catch (PackageManager.NameNotFoundException e) {
	    	
	    }
		
		// udid here is the bare device id, and the package name, version name and version code
		// identify the build; dt is fixed at 2.
		String url = String.format("%sapplication/xmlUserFastSync?package=%s&version=%s&vid=%s&userId=%s&udid=%s&dt=2",  
				context.getString(R.string.app_order_url), 
				context.getPackageName(),
				versionName,
				versionNumber,
				userId,
				deviceId
		);
				
		return (SyncData) getObjectFromUrl(url);
	}	
	
	

}
