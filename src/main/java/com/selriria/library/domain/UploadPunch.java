/*
 * Queues a punch XML payload to be posted to a server path, with no photos. The constructor saves
 * the payload with the .punch.xml suffix and saves the job. uploadImpl posts the payload once,
 * marks it uploaded, deletes the payload file and re-saves the job. notifyActivity then returns an
 * intent carrying the server's reply.
 */
package com.selriria.library.domain;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.Uploader;

public class UploadPunch extends Upload {
	private static final String TAG = UploadPunch.class.toString();
	public static final String PUNCH_EXT = ".punch.xml";

	public UploadPunch() {
	}

	public UploadPunch(Activity context, AppOrderApplication app, String url, String xml) {
		super(context, app);
		// The given path is appended directly to the app_order_url resource.
		this.url = String.format("%s%s", context.getString(R.string.app_order_url), url);
		this.userId = app.getStartupData().getUser();
		this.desc = " Synchronizing with server. Hit back button to synchronize in background.";
		this.xmlUploaded = false;
		this.fileName = Uploader.saveXml(context, xml, PUNCH_EXT, null);
		this.uploadFileName = System.currentTimeMillis() + UPLOAD_EXT;
		Uploader.saveXml(context, toXml(), null, uploadFileName);
	}

	public boolean uploadImpl(UploadService uploadService) {
		boolean result = true;
		// A job restored with xmlUploaded true skips the post and reports success.
		if (!xmlUploaded) {
			response = Uploader.multiPartUpload(uploadService, fileName, url, this);
			if (response != null) {
				xmlUploaded = true;
				if (!uploadService.getFileStreamPath(fileName).delete()) {
					Log.e(TAG, "Could not delete " + fileName);
				}
				Uploader.saveXml(uploadService, toXml(), null, uploadFileName);
			}
			if (!xmlUploaded) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public String toXmlPlus() {
		return "";
	}

	@Override
	public boolean isReport() {
		return false;
	}

	@Override
	public Intent notifyActivity() {
		Log.i(TAG, "notify " + response);
		Intent intent = new Intent();
		// The action is the package name followed directly by INTENT_PUNCH_COMPLETE, with no
		// separator.
		intent.setAction(packageName + "INTENT_PUNCH_COMPLETE");
		intent.putExtra("response", response);
		return intent;
	}

}
