/*
 * Uploads a finished working report in stages: the report XML, then audio recordings, then photos.
 * The audio posts and the multipart photo posts carry the reportId that the server returns for the
 * XML. When S3 is enabled, the photos go to S3 first and their keys are spliced into the report
 * XML before it is posted. The constructor snapshots the report, its photos and its audio into
 * files and saves the job. toXmlPlus persists the audio list and its index so each stage can
 * resume. A static upload method also posts a report once, synchronously, outside the job queue.
 */
package com.selriria.library.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.detail.AudioRecorder;
import com.selriria.library.detail.detail.ImageHolder;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.Uploader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.ReportResponseParser;

import java.util.ArrayList;
import java.util.List;

public class UploadReport extends Upload {
	private static final String TAG = UploadReport.class.toString();
	protected String reportType;
	protected String reportName;
	/**
	 * Audio recordings queued at construction; their description holds the recording length in
	 * seconds.
	 */
	private List<FileUpload> audioFiles = new ArrayList<FileUpload>();
	/**
	 * Position of the next recording to send, persisted through toXmlPlus.
	 */
	private Integer audioFilesIndex = 0;
	/**
	 * Captured from startup data at construction and used to choose the photo path in uploadImpl.
	 */
	private Boolean s3Enabled;
	private String appName;
	private static final int MAX_YOUTUBE_RETRIES = 3;
	private int youTubeRetryCnt = 0;

	public UploadReport() {
	}

	/**
	 * reportName starts as the report's counter, or null when there is no report, and the server's
	 * message replaces it after a successful XML post.
	 */
	public UploadReport(Activity context, AppOrderApplication app) {
		super(context, app);
		this.reportType = "" + app.getWorkingReportType().getReportType(context).getId();
		this.reportName = app.getWorkingReportType().getReport() == null ? null : app.getWorkingReportType()
				.getReport().getCounter();
		// saveLast runs before toXML, so the saved snapshot comes after that call.
		app.getWorkingReportType().saveLast(context);
		String xml = app.getWorkingReportType().toXML(context);
		Log.d(TAG, xml);
		this.fileName = Uploader.saveXml(context, xml, ".report.xml", null);
		this.userId = app.getStartupData().getUser();
		this.s3Enabled = app.getStartupData().getS3enabled();
		this.appName = context.getString(R.string.app_name);
		for (ImageHolder ih : app.getWorkingReportType().getDetails().findPhotos()) {
			addPhotos(ih);
		}
		List<AudioRecorder> audioList = app.getWorkingReportType().getDetails().findAudio();
		for (AudioRecorder audio : audioList) {
			// Only recorders that have a file are queued.
			if (audio.getAudioFile() != null) {
				FileUpload fu = new FileUpload();
				fu.setFileName(audio.getAudioFile());
				fu.setDetailTypeId(audio.getDetailType().getId().toString());
				fu.setDescription("" + audio.getSeconds());
				audioFiles.add(fu);
			}
		}
		this.desc = app.getReportType().getReportName();
		this.uploadFileName = System.currentTimeMillis() + UPLOAD_EXT;
		String savedXml = toXml();
		Log.d(TAG, "saved upload:");
		Log.d(TAG, savedXml);
		Uploader.saveXml(context, savedXml, null, uploadFileName);
		Log.i(TAG, "saved away report for uploading");
	}

	/**
	 * Posts the report XML once and returns the reportId when the server status is 1, deleting the
	 * payload file. In every other case it returns null and leaves the file in place. No job file
	 * is created.
	 */
	public static String upload(Context context, WorkingReportType wrt, String userId) {
		String reportId = null;
		String xml = wrt.toXML(context);
		String fileName = Uploader.saveXml(context, xml, ".report.xml", null);

		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String network = tManager.getNetworkOperatorName();
		String reportUrl = String.format("%sphone/report?userid=%s&app=%s&dt=2&carrier=%s",
				context.getString(R.string.app_order_url), userId, context.getString(R.string.app_id),
				Utilities.encode(network));
		String responseXML = Uploader.multiPartUpload(context, fileName, reportUrl);
		if (responseXML != null) {
			ReportResponseParser parser = new ReportResponseParser();
			ReportResponse reportResponse = parser.getReportResponseFromString(responseXML);
			if (reportResponse != null && reportResponse.getStatus() != null
					&& reportResponse.getStatus().equals("1")) {
				reportId = reportResponse.getReportId();
				if (!context.getFileStreamPath(fileName).delete()) {
					Log.e(TAG, "Could not delete " + fileName);
				}
			} else {
				String msg = "NO RESPONSE";
				if (reportResponse != null && reportResponse.getMessage() != null) {
					msg = reportResponse.getMessage();
				}
			}
		}
		return reportId;
	}

	/**
	 * Runs the stages in order and stops at the first one that fails, so the saved indexes and
	 * flags decide where the next attempt resumes.
	 */
	public boolean uploadImpl(UploadService uploadService) {
		boolean result = false;
		// A restored job can hold the text null here, because toXml writes a null userId that way.
		if (userId == null || userId.equals("null")) {
			AppOrderApplication app = (AppOrderApplication) uploadService.getApplication();
			userId = app.getStartupData().getUser();
		}
		if (s3Enabled) {
			if (getPhotoIndex() < photos.size()) {
				// With S3, the photo keys must be in the report file before the report is posted,
				// so appendPhotoInfo inserts them ahead of the closing </Report>.
				if (uploadPhotosS3(uploadService)) {
					appendPhotoInfo(uploadService, "</Report>");
				} else {
					return result;
				}
			}
		}
		if (xmlUploaded || uploadXml(uploadService)) {
			if (uploadAudio(uploadService)) {
				// With S3 the photos were already sent, so the multipart photo stage is skipped.
				if (s3Enabled || uploadPhotos(uploadService)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Posts the report to phone/report with the user, app id and the encoded carrier name. Status
	 * 1 stores reportId, takes reportName from the reply message, deletes the payload, re-saves
	 * the job and records the uuid mapping. Another status counts its message, or NO RESPONSE,
	 * through error. A null reply changes nothing.
	 */
	private boolean uploadXml(UploadService uploadService) {
		TelephonyManager tManager = (TelephonyManager) uploadService.getSystemService(Context.TELEPHONY_SERVICE);
		String network = tManager.getNetworkOperatorName();
		String reportUrl = String.format("%sphone/report?userid=%s&app=%s&dt=2&carrier=%s",
				uploadService.getString(R.string.app_order_url), userId, uploadService.getString(R.string.app_id),
				Utilities.encode(network));
		String responseXML = Uploader.multiPartUpload(uploadService, fileName, reportUrl, this);
		if (responseXML != null) {
			ReportResponseParser parser = new ReportResponseParser();
			ReportResponse reportResponse = parser.getReportResponseFromString(responseXML);
			if (reportResponse != null && reportResponse.getStatus() != null
					&& reportResponse.getStatus().equals("1")) {
				reportId = reportResponse.getReportId();
				reportName = reportResponse.getMessage();
				xmlUploaded = true;
				if (!uploadService.getFileStreamPath(fileName).delete()) {
					Log.e(TAG, "Could not delete " + fileName);
				}
				Uploader.saveXml(uploadService, toXml(), null, uploadFileName);
				updateIds(reportResponse, uploadService);
			} else {
				String msg = "NO RESPONSE";
				if (reportResponse != null && reportResponse.getMessage() != null) {
					msg = reportResponse.getMessage();
				}
				error(msg);
			}
		}
		return xmlUploaded;
	}

	/**
	 * Posts each remaining recording to phone/audio, passing its stored seconds; a null reply
	 * returns false and leaves audioFilesIndex on that file for a retry.
	 */
	private boolean uploadAudio(UploadService uploadService) {
		boolean result = false;
		while (audioFilesIndex < audioFiles.size()) {
			FileUpload fu = audioFiles.get(audioFilesIndex);
			String audioFileUrl = String.format("%sphone/audio?userid=%s&app=%s&dt=2&reportId=%s&detailId=%s&seconds=%s",
					uploadService.getString(R.string.app_order_url), userId, uploadService.getString(R.string.app_id),
					reportId, fu.getDetailTypeId(), fu.getDescription());
			String audioResponse = Uploader.multiPartUpload(uploadService, fu.getFileName(), audioFileUrl, this);
			if (audioResponse == null) {
				return result;
			} else {
				audioFilesIndex++;
				if (!uploadService.getFileStreamPath(fu.getFileName()).delete()) {
					Log.e(TAG, "Could not delete " + fu.getFileName());
				}
				Uploader.saveXml(uploadService, toXml(), null, uploadFileName);
			}
		}
		result = true;
		return result;
	}

	/**
	 * Maps the server's uuid to the report id in the application's map, and only when a uuid is
	 * present.
	 */
	void updateIds(ReportResponse reportResponse, UploadService uploadService) {
		Log.i(TAG, reportResponse.getUuid() + ", " + reportResponse.getReportId());
		if (reportResponse.getUuid() != null) {
			AppOrderApplication app = (AppOrderApplication) uploadService.getApplication();
			app.getUuidToId().put(reportResponse.getUuid(), reportResponse.getReportId());
		}
	}

	/**
	 * reportName is wrapped in CDATA, while s3Enabled and appName are written through
	 * Utilities.makeElement.
	 */
	@Override
	public String toXmlPlus() {
		StringBuilder sb = new StringBuilder();
		sb.append("<audioFiles>");
		for (FileUpload upload : audioFiles) {
			sb.append(upload.toXml("audioFile"));
		}
		sb.append("</audioFiles>");
		sb.append(String.format("<audioFilesIndex>%d</audioFilesIndex>", audioFilesIndex));
		sb.append(String.format("<reportName><![CDATA[%s]]></reportName>", reportName));
		sb.append(String.format("<reportType>%s</reportType>", reportType));
		Utilities.makeElement(sb, "s3Enabled", s3Enabled);
		Utilities.makeElement(sb, "appName", appName);
		return sb.toString();
	}

	@Override
	public boolean isReport() {
		return true;
	}

	@Override
	public Intent notifyActivity() {
		// No intent exists until the server has given a reportId.
		if (reportId == null) {
			return null;
		}
		Intent intent = new Intent();
		intent.setAction("com.selriria.intent.UPLOAD_COMPLETE");
		intent.putExtra("reportType", reportType);
		intent.putExtra("msg", reportName);
		intent.putExtra("reportId", reportId);
		Log.i("broadcast out", reportId);
		return intent;
	}
}
