/*
 * Uploads a task payload, its photos, or both, to a server path. A null taskXml means there is no
 * task payload, so the job starts as already uploaded. uploadImpl sends the photos first, over S3
 * or multipart depending on the startup data at that moment. It then posts the payload file if one
 * is pending. With S3, the photo keys are added to the payload, or a new photo-only payload is
 * built, before posting.
 */
package com.selriria.library.domain;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.Photos;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.Uploader;
import com.selriria.library.utility.Utilities;

public class UploadTask extends Upload {
	private static final String TAG = UploadTask.class.toString();
	/**
	 * Root element name of the payload built when only photos are sent.
	 */
	private static final String JUST_PHOTOS = "NoTask";
	

	public UploadTask() {

	}

	public UploadTask(Activity context, AppOrderApplication app, String url, String taskXml, Photos detailPhotos) {
		super(context, app);
		this.url = String.format("%s%s", context.getString(R.string.app_order_url), url);
		this.reportId = app.getWorkingReportType().getReport().getId();
		this.userId = app.getStartupData().getUser();
		if (detailPhotos != null && detailPhotos.getQtyPhotos() > 0) {
			addPhotos(detailPhotos);
		}
		Log.i(TAG, String.format("%d photos", photos.size()));
		this.desc = String
				.format("Uploading %s. Use back button to continue.", app.getReportType().getReportName());
		// Without task XML there is no payload file, so fileName stays unset.
		this.xmlUploaded = taskXml != null ? false : true;
		if (!this.xmlUploaded) {
			this.fileName = Uploader.saveXml(context, taskXml, ".report.xml", null);
		}
		this.uploadFileName = System.currentTimeMillis() + UPLOAD_EXT;
		Uploader.saveXml(context, toXml(), null, uploadFileName);
	}

	public boolean uploadImpl(UploadService uploadService) {
		boolean result = false;
		// Default reply broadcast by notifyActivity when no payload post replaces it.
		this.response = "<PhotosUploaded/>";
		AppOrderApplication app = (AppOrderApplication) uploadService.getApplication();
		if (app.getStartupData().getS3enabled()) {
			if (getPhotoIndex() < photos.size()) {
				if (uploadPhotosS3(uploadService)) {
					// With no task payload, a photo-only document carrying ReportId, UserId and
					// the photos is saved, and xmlUploaded is cleared so the post below sends it.
					// Otherwise the photo keys are inserted before the task's closing </Task>.
					if (xmlUploaded) {
						xmlUploaded = false;
						StringBuilder sb = new StringBuilder();
						sb.append(String.format("<%s>", JUST_PHOTOS));
						Utilities.makeElement(sb, "ReportId", reportId);
						Utilities.makeElement(sb, "UserId", userId);
						sb.append(photosXml());
						sb.append(String.format("</%s>", JUST_PHOTOS));
						Log.i(TAG, sb.toString());
						fileName = Uploader.saveXml(uploadService, sb.toString(), ".report.xml", null);
						Uploader.saveXml(uploadService, toXml(), null, uploadFileName);
					} else {
						appendPhotoInfo(uploadService, "</Task>");
					}
				} else {
					return result;
				}
			}
		} else {
			// The multipart photo posts use the reportId taken from the working report at
			// construction.
			if (!uploadPhotos(uploadService)) {
				return result;
			}
		}
		// A failed post returns false with xmlUploaded still false, so the next attempt posts the
		// same payload file again.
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
				return result;
			}
		}
		return true;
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
		intent.setAction("com.selriria.intent.UPLOAD_COMPLETE");
		intent.putExtra("response", response);
		return intent;
	}
}
