/*
 * Defines the base of a resumable upload job whose progress is saved as XML, so an interrupted job
 * can pick up where it stopped. Subclass constructors write their payload to a file, then save the
 * job itself through toXml under uploadFileName. A service later calls upload, which runs the
 * subclass's uploadImpl and deletes the saved job file once that succeeds, or at once when kill is
 * set. The photo helpers walk photos from photoIndex and send each photo either to S3 or as a
 * multipart post. After each photo they delete the local copy, advance the index and re-save the
 * job XML, so a retry skips the photos already sent. Failed server replies are counted per message
 * in errors.
 */
package com.selriria.library.domain;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.ImageHolder;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.Uploader;
import com.selriria.library.utility.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class Upload {
	private static final String TAG = Upload.class.toString();
	/**
	 * Suffix of the saved job file; subclasses name it as the current time in milliseconds
	 * followed by this suffix.
	 */
	protected static final String UPLOAD_EXT = ".upload.xml";
	protected String packageName;
	protected Long startTime;
	protected String uploadFileName;
	protected String url;
	protected String reportId;
	protected String userId;
	protected String fileName;
	protected String desc;
	/**
	 * Becomes true once the server accepts the payload file; it is persisted so a resumed job does
	 * not post the payload again.
	 */
	protected Boolean xmlUploaded = false;
	/**
	 * Position of the next photo to send; every earlier photo was sent or skipped as missing, and
	 * the value is written into the job XML.
	 */
	private Integer photoIndex = 0;
	protected List<FileUpload> photos = new ArrayList<FileUpload>();
	protected String response;
	/**
	 * When set, upload sends nothing and only deletes the saved job file.
	 */
	protected boolean kill = false;
	/**
	 * Maps a failure message to the number of times it was seen; error fills it.
	 */
	protected Map<String, Long> errors = new HashMap<String, Long>();
	/**
	 * Each pair is passed to createScaledImage, and its first number also goes into the scaled
	 * copy's S3 key, as in id.640.jpg.
	 */
	private int[][] SIZES = { { 640, 50 }, { 128, 100 }, { 90, 100 } };

	public Upload() {

	}

	/**
	 * Takes startTime from the working report's start when there is a working report, otherwise
	 * from the current time, and fixes the activity's orientation with
	 * SCREEN_ORIENTATION_NOSENSOR.
	 */
	public Upload(Activity context, AppOrderApplication app) {
		super();
		packageName = context.getPackageName();
		if (app.getWorkingReportType() == null) {
			startTime = new Date().getTime();
		} else {
			startTime = app.getWorkingReportType().getStarted();
		}
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Boolean getXmlUploaded() {
		return xmlUploaded;
	}

	public void setXmlUploaded(Boolean xmlUploaded) {
		this.xmlUploaded = xmlUploaded;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getDesc() {
		return desc;
	}

	public abstract boolean isReport();

	public abstract Intent notifyActivity();

	/**
	 * Returns false only when uploadImpl fails, and then the job file stays for a retry; a failed
	 * delete is logged but still counts as success.
	 */
	public boolean upload(UploadService uploadService) {
		boolean result = true;
		if (kill) {
			if (!uploadService.getFileStreamPath(uploadFileName).delete()) {
				Log.e(TAG, "Could not delete " + uploadFileName);
			}
		} else {
			if (!uploadImpl(uploadService)) {
				result = false;
			} else {
				if (!uploadService.getFileStreamPath(uploadFileName).delete()) {
					Log.e(TAG, "Could not delete " + uploadFileName);
				}
			}
		}
		return result;
	}

	public abstract boolean uploadImpl(UploadService uploadService);

	/**
	 * Serialises the resumable state; fileName, desc and url are wrapped in CDATA, and null fields
	 * are written as the text null by String.format.
	 */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<%s>", getClass().getSimpleName()));
		sb.append(String.format("<startTime>%d</startTime>", startTime));
		sb.append(String.format("<fileName><![CDATA[%s]]></fileName>", fileName));
		sb.append(String.format("<xmlUploaded>%b</xmlUploaded>", xmlUploaded));
		sb.append(String.format("<reportId>%s</reportId>", reportId));
		sb.append(String.format("<userId>%s</userId>", userId));
		sb.append(String.format("<desc><![CDATA[%s]]></desc>", desc));
		sb.append(String.format("<uploadFileName>%s</uploadFileName>", uploadFileName));
		sb.append(String.format("<photoIndex>%d</photoIndex>", photoIndex));
		sb.append(String.format("<packageName>%s</packageName>", packageName));
		sb.append(photosXml());
		// url is written only when set, because only some job types have one.
		if (url != null) {
			sb.append(String.format("<url><![CDATA[%s]]></url>", url));
		}
		// Subclass fields go last, inside the same root element named after the concrete class.
		sb.append(toXmlPlus());
		sb.append(String.format("</%s>", getClass().getSimpleName()));
		String ret = sb.toString();
		Log.d(TAG, ret);
		return ret;
	}

	public abstract String toXmlPlus();

	/**
	 * The photos element repeats startTime and then holds one photo element for each FileUpload,
	 * in list order.
	 */
	protected String photosXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<photos>");
		sb.append(String.format("<startTime>%d</startTime>", startTime));
		for (FileUpload upload : photos) {
			sb.append(upload.toXml("photo"));
		}
		sb.append("</photos>");
		return sb.toString();
	}

	public String getUploadFileName() {
		return uploadFileName;
	}

	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public void setKill(boolean kill) {
		this.kill = kill;
	}

	public boolean getKill() {
		return kill;
	}

	/**
	 * Pairs each image name with the note at the same position in getImageNotes, so the notes list
	 * must be at least as long as the image list; every photo gets the holder's detail type id.
	 */
	protected void addPhotos(ImageHolder ih) {
		int i = 0;
		for (String fn : ih.getImages()) {
			FileUpload fu = new FileUpload();
			fu.setFileName(fn);
			fu.setDetailTypeId(ih.getWrapper().getDetailType().getId().toString());
			fu.setDescription(ih.getImageNotes().get(i));
			photos.add(fu);
			i++;
		}
	}

	/**
	 * Sends the remaining photos to S3 in order. A missing local file is logged and skipped. On a
	 * failed photo the loop stops with photoIndex unchanged, so the next call retries that photo
	 * under a fresh random key.
	 */
	protected boolean uploadPhotosS3(UploadService uploadService) {
		boolean result = true;
		AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(uploadService.getString(R.string.S3_ACCESS_KEY_ID),
				uploadService.getString(R.string.S3_SECRET_KEY)));
		if (startTime == null) {
			startTime = new Date().getTime();
		}
		while (photoIndex < photos.size()) {
			FileUpload fu = photos.get(photoIndex);
			File file = uploadService.getFileStreamPath(fu.getFileName());
			if (!file.exists()) {
				Log.e(TAG, fu.getFileName() + " is missing");
				photoIndex++;
				continue;
			}
			String id = String.valueOf(UUID.randomUUID());
			String bucket = uploadService.getString(R.string.S3_BUCKET_NAME);
			if (!upLoadPhotoS3(uploadService, bucket, id, file, s3Client)) {
				result = false;
				break;
			}
			// The index advances before toXml runs, so the saved job already counts this photo as
			// done.
			photoIndex++;
			if (!uploadService.getFileStreamPath(fu.getFileName()).delete()) {
				Log.e(TAG, "Could not delete " + fu.getFileName());
			}
			// The S3 id is stored on the FileUpload so photosXml can report which key holds the
			// photo.
			fu.setS3id(id);
			Uploader.saveXml(uploadService, toXml(), null, uploadFileName);
		}
		return result;
	}
	/**
	 * Uploads the original as id.jpg, then a scaled copy for each SIZES pair as id.640.jpg,
	 * id.128.jpg and id.90.jpg. Each scaled temp file is deleted after its upload, and the first
	 * failure returns false without trying the remaining sizes.
	 */
	private boolean upLoadPhotoS3(UploadService uploadService, String bucket, String id, File file,
			AmazonS3Client s3Client) {
		String name = String.format("%s.jpg", id);
		if (upLoadPhotoS3_(bucket, name, file, s3Client)) {
			for (int size[] : SIZES) {
				File scaled = Utilities.createScaledImage(uploadService, file, size[0], size[1]);
				name = String.format("%s.%d.jpg", id, size[0]);
				if (upLoadPhotoS3_(bucket, name, scaled, s3Client)) {
					Log.i(TAG,""+scaled.delete());
				} else {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Marks the object as image/jpeg; any exception from the put is printed and turned into false.
	 */
	private boolean upLoadPhotoS3_(String bucket, String name, File file, AmazonS3Client s3Client) {
		boolean result;
		try {
			PutObjectRequest por = new PutObjectRequest(bucket, name, file);
			ObjectMetadata omd = new ObjectMetadata();
			omd.setContentType("image/jpeg");
			por.setMetadata(omd);
			s3Client.putObject(por);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	/**
	 * Posts each remaining photo to app_order_url + phone/photo with the user, report, detail type
	 * and startTime. A null reply returns false with photoIndex unchanged, so the same photo is
	 * retried later; an empty list returns true.
	 */
	protected boolean uploadPhotos(UploadService uploadService) {
		boolean result = false;
		if (startTime == null) {
			startTime = new Date().getTime();
		}
		while (photoIndex < photos.size()) {
			FileUpload fu = photos.get(photoIndex);
			if (!uploadService.getFileStreamPath(fu.getFileName()).exists()) {
				Log.e(TAG, fu.getFileName() + " is missing");
				photoIndex++;
				continue;
			}
			String photoUrl = String.format("%sphone/photo?userId=%s&dt=2&reportId=%s&detailId=%s&time=%d",
					uploadService.getString(R.string.app_order_url), userId, reportId, fu.getDetailTypeId(), startTime);
			String note = Utilities.encode(fu.getDescription());
			// The note parameter is added only when Utilities.encode returns non-null for the
			// description.
			if (note != null) {
				photoUrl += "&note=" + note;
			}
			// Flags the last photo in the list; with three photos, only the one at index 2 gets
			// last=true.
			if (photoIndex + 1 == photos.size()) {
				photoUrl += "&last=true";
			}
			String response = Uploader.multiPartUpload(uploadService, fu.getFileName(), photoUrl, this);
			if (response == null) {
				return result;
			}
			photoIndex++;
			if (!uploadService.getFileStreamPath(fu.getFileName()).delete()) {
				Log.e(TAG, "Could not delete " + fu.getFileName());
			}
			Uploader.saveXml(uploadService, toXml(), null, uploadFileName);
		}
		result = true;
		return result;
	}

	public List<FileUpload> getPhotos() {
		return photos;
	}

	public Integer getPhotoIndex() {
		return photoIndex;
	}

	public Map<String, Long> getErrors() {
		return errors;
	}

	/**
	 * Reads the payload file, removes as many trailing characters as tag has, and re-adds the tag
	 * after photosXml. For example, a file ending in </Report> becomes
	 * ...<photos>...</photos></Report>. The payload must end exactly with tag.
	 */
	protected void appendPhotoInfo(UploadService uploadService, String tag) {
		File file = uploadService.getFileStreamPath(fileName);
		String xml = Utilities.readFileOrNull(file.getPath());
		StringBuilder sb = new StringBuilder();
		String part1 = xml.substring(0, xml.length()-tag.length());
		sb.append(part1);
		sb.append(photosXml());
		sb.append(tag);
		Log.i(TAG,sb.toString());
		Utilities.writeStringToFile(file, sb.toString());
	}

	/**
	 * The first occurrence of a message stores 1, and each later occurrence adds 1.
	 */
	public void error(String msg) {
		if (errors.containsKey(msg)) {
			errors.put(msg, errors.get(msg) + 1);
		} else {
			errors.put(msg, 1l);
		}
	}
}
