/*
 * Holds one report as the app reads, edits and sends it: identity and parent links, location,
 * status, reporter contact, free-text detail slots, and lists of details, photos, dated entries
 * and polygon points. A main photo may come from the app's order server, an S3 bucket or a YouTube
 * video. getMainPhotoUrl picks among these sources and caches a presigned S3 link per size until
 * the link expires. toXML writes the report as a report element. saveLast and getLast store and
 * reload it on disk under a name built from the report type and LAST_REPORT_FILE_SUFFIX. Lookup
 * helpers search the detail tree and the dated entries.
 */
package com.selriria.library.domain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.selriria.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Report implements ToXml, HasId {
	private static final String TAG = Report.class.toString();
	/**
	 * Appended to a report type to name the on-disk copy; fileName and getLast both build the name
	 * this way, so "12" becomes "12.last_report".
	 */
	public static final String LAST_REPORT_FILE_SUFFIX = ".last_report";
	private String id;
	private String reportType;
	private String owningReport;
	private String uuid;
	private String assignedToId;
	private String counter;
	private String raw_counter;
	private String type;
	private String mainPhoto;
	private String mainPhotoS3;
	private Drawable mainPhotoLocal;
	/**
	 * Cached presigned S3 URL for the main photo, valid only for mainPhotoUrlSize and until
	 * mainPhotoUrlExpires (epoch milliseconds); getMainS3PhotoUrl refills all three together.
	 */
	private String mainPhotoUrl;
	private int mainPhotoUrlSize;
	private long mainPhotoUrlExpires;
	private String mainPhotoYt;
	private String address;
    private String city;
    private String state;
	private String latitude;
	private String longitude;
	private String parentId;
	private String parentType;
	private String parentName;
	private String dateCreated;
    private String dateCreatedTz;
	private String createdById;
	private String priority;
	private String status;
	private String statusIcon;
	private String owningReportUuid;
	private String addressCopyFrom;

	/**
	 * Plain text slots read by index through getDetailText, separate from the structured details
	 * list.
	 */
	private String detail1;
	private String detail2;
	private String detail3;
	private String detail4;
	private String detail5;
	Drawable drawable;

	private Long typeId;
	private String reporterName;
	private String reporterPhone;
	private String reporterEmail;
	/**
	 * Top-level details; findDetail and findRefersTo search each one's subtree, and toXML writes
	 * them all.
	 */
	private List<Detail> details = new ArrayList<Detail>();
	private List<Photo> photos = new ArrayList<Photo>();
	/**
	 * Unlike dateDetails, starts null and stays null until setActivities is called.
	 */
	private List<DateDetail> activities;
	private List<DateDetail> dateDetails = new ArrayList<DateDetail>();
	private DetailTypeWrapper detailWrappers;

	/**
	 * Starts null and stays null until setReports is called.
	 */
	private List<Report> reports;
	/**
	 * Has no setter: callers add points to the list returned by getPolygonPoints, and toXML writes
	 * them only when at least one is present.
	 */
	private List<String> polygonPoints = new ArrayList<String>();
	private boolean stale = false;

	public Report() {

	}

	public Report(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAddress() {
        // Strips unprintable characters again on each read and stores the result, so a value that
        // bypassed the setter is cleaned too.
        address = Address.removeUnprintableCharacters(address);
		return address;
	}

	public void setAddress(String address) {
		Log.i(TAG, address);
        this.address = Address.removeUnprintableCharacters(address);
	}

	public String getAddressCopyFrom() {
		return addressCopyFrom;
	}

	public void setAddressCopyFrom(String addressCopyFrom) {
		this.addressCopyFrom = addressCopyFrom;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getMainPhoto() {
		return mainPhoto;
	}

	public void setMainPhoto(String mainPhoto) {
		this.mainPhoto = mainPhoto;
	}

	public String getMainPhotoS3() {
		return mainPhotoS3;
	}

	public void setMainPhotoS3(String mainPhotoS3) {
		this.mainPhotoS3 = mainPhotoS3;
	}

	public String getMainPhotoYt() {
		return mainPhotoYt;
	}

	public void setMainPhotoYt(String mainPhotoYt) {
		this.mainPhotoYt = mainPhotoYt;
	}

	/**
	 * True when any of the three sources holds non-blank text; whitespace-only values count as
	 * absent.
	 */
	public boolean hasMainPhoto() {
		return hasMainPhotoLocal() || hasMainPhotoS3() || hasMainPhotoYt();
	}

	public boolean hasMainPhotoLocal() {
		return mainPhoto != null && !mainPhoto.trim().equals("");
	}

	public boolean hasMainPhotoS3() {
		return mainPhotoS3 != null && !mainPhotoS3.trim().equals("");
	}

	public boolean hasMainPhotoYt() {
		return mainPhotoYt != null && !mainPhotoYt.trim().equals("");
	}

	public String getMainPhotoUrl(Context context, int size) {
		// Picks one source in a fixed order: S3 first, then YouTube, then the order server, and
		// null when none is set. A report with both an S3 key and a YouTube id therefore always
		// gets the S3 link.
		return hasMainPhotoS3() ? getMainS3PhotoUrl(context, size) : hasMainPhotoYt() ? getMainLocalYtPhotoUrl(context, size) : hasMainPhotoLocal() ? getMainLocalPhotoUrl(context, size) : null;
	}

	private String getMainLocalYtPhotoUrl(Context context, int size) {
		// Sizes of 90 or less request image 3 of the video and larger sizes request image 0; the
		// context is not used.
		return String.format("http://img.youtube.com/vi/%s/%d.jpg", mainPhotoYt, size <= 90 ? 3 : 0);
	}

	private String getMainLocalPhotoUrl(Context context, int size) {
		// A positive size goes before the extension, so mainPhoto "ab" with size 200 gives "<order
		// url>r/documents/ab.200.jpg"; zero or a negative size gives "ab.jpg".
		return mainPhoto == null ? null : size > 0 ? String.format("%sr/documents/%s.%d.jpg", context.getString(R.string.app_order_url), mainPhoto, size) : String.format("%sr/documents/%s.jpg", context.getString(R.string.app_order_url), mainPhoto);
	}

	private String getMainS3PhotoUrl(Context context, int size) {
		// Reuses the cached link only for the same size and before its expiry. Asking for another
		// size signs a new link and overwrites the cache, so alternating sizes sign a new URL each
		// time.
		if(this.mainPhotoUrl != null && this.mainPhotoUrlSize == size && System.currentTimeMillis() < this.mainPhotoUrlExpires) {
			return this.mainPhotoUrl;
		} else {
			// Credentials and bucket name come from string resources.
			AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(context.getString(R.string.S3_ACCESS_KEY_ID), context.getString(R.string.S3_SECRET_KEY)));
			String key = mainPhotoS3 + ".jpg";
			// A size of 0 or below keys the full image as "<key>.jpg"; a positive size keys a
			// resized copy, so size 200 gives "<key>.200.jpg".
			if (size > 0) {
				key = String.format("%s.%d.jpg", mainPhotoS3, size);
			}

			// Makes the signed link serve the object as image/jpeg whatever content type it was
			// stored with.
			ResponseHeaderOverrides override = new ResponseHeaderOverrides();
			override.setContentType("image/jpeg");
			GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(context.getString(R.string.S3_BUCKET_NAME), key);

			// The presigned URL expires 15 minutes from now.
			urlRequest.setExpiration(new Date(System.currentTimeMillis() + (1000 * 60 * 15)));
			urlRequest.setResponseHeaders(override);
			URL url = s3Client.generatePresignedUrl(urlRequest);
			this.mainPhotoUrl = url.toExternalForm();
			this.mainPhotoUrlSize = size;
			// Expiry is read back from the request, so the cache check compares against exactly
			// the time that was signed.
			this.mainPhotoUrlExpires = urlRequest.getExpiration().getTime();
			return this.mainPhotoUrl;
		}
	}

	public String getStatus() {
		// A null status is replaced with an empty string and kept, so this getter never returns
		// null.
		if (status == null) {
			status = "";
		}
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReporterName() {
		return reporterName;
	}

	public void setReporterName(String reporterName) {
		this.reporterName = reporterName;
	}

	public String getReporterPhone() {
		return reporterPhone;
	}

	public void setReporterPhone(String reporterPhone) {
		this.reporterPhone = reporterPhone;
	}

	public String getReporterEmail() {
		return reporterEmail;
	}

	public void setReporterEmail(String reporterEmail) {
		this.reporterEmail = reporterEmail;
	}

	public List<Detail> getDetails() {
		return details;
	}

	public void setDetails(List<Detail> details) {
		this.details = details;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public List<Photo> getPhotos(String id) {
		// Builds a new list with the photos tied to the given detail type plus those with no
		// detail type, which match any id; the stored list is not changed.
		List<Photo> ret = new ArrayList<Photo>();
		for (Photo p : photos) {
			if (p.getDetailTypeId() == null || p.getDetailTypeId().equals(id)) {
				ret.add(p);
			}
		}
		return ret;
	}

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}

	public List<DateDetail> getDateDetails() {
		return dateDetails;
	}

	public void setDateDetails(List<DateDetail> dateDetails) {
		this.dateDetails = dateDetails;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Drawable getMainPhotoLocal() {
		return mainPhotoLocal;
	}

	public void setMainPhotoLocal(Drawable mainPhotoLocal) {
		this.mainPhotoLocal = mainPhotoLocal;
	}

	public List<DateDetail> getActivities() {
		return activities;
	}

	public void setActivities(List<DateDetail> activities) {
		this.activities = activities;
	}

	public List<Report> getReports() {
		return reports;
	}

	public void setReports(List<Report> reports) {
		this.reports = reports;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentType() {
		return parentType;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public boolean isStale() {
		return stale;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public List<String> getPolygonPoints() {
		return polygonPoints;
	}

	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	public String getRaw_counter() {
		return raw_counter;
	}

	public void setRaw_counter(String raw_counter) {
		this.raw_counter = raw_counter;
	}

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDateCreatedTz() {
        return dateCreatedTz;
    }

    public void setDateCreatedTz(String dateCreatedTz) {
        this.dateCreatedTz = dateCreatedTz;
    }

    /**
     * Indexes 0 to 3 map to detail1 to detail4; any other index, including 4, returns null.
     */
    public String getDetailText(int index) {
		String text = null;
		switch(index) {
			case 0:
				text = this.detail1;
				break;
			case 1:
				text = this.detail2;
				break;
			case 2:
				text = this.detail3;
				break;
			case 3:
				text = this.detail4;
				break;
		}
		return text;
	}

	/**
	 * True as soon as any dated entry parses through Utilities.SDF to a time at or before now.
	 * Entries that fail to parse are printed and skipped, and an empty list gives false.
	 */
	public boolean due() {
		boolean ret = false;
		Date date = null;
		Date today = new Date();
		for(DateDetail dd: dateDetails) {
			date = null;
			try {
				date = Utilities.SDF.parse(dd.getDate());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(date != null && (date.before(today) || date.equals(today))) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the first dated entry whose id equals the argument, or null when none does.
	 */
	public DateDetail getDateDetail(String id) {
		DateDetail ret = null;
		for(DateDetail dd: dateDetails) {
			if(dd.getId().equals(id)) {
				ret = dd;
				break;
			}
		}
		return ret;
	}

	public DetailTypeWrapper getDetailWrappers() {
		return detailWrappers;
	}

	public void setDetailWrappers(DetailTypeWrapper detailWrappers) {
		this.detailWrappers = detailWrappers;
	}

	public String getStatusIcon() {
		return statusIcon;
	}

	public void setStatusIcon(String statusIcon) {
		this.statusIcon = statusIcon;
	}

	public String getOwningReport() {
		return owningReport;
	}

	public void setOwningReport(String owningReport) {
		this.owningReport = owningReport;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getOwningReportUuid() {
		return owningReportUuid;
	}

	public void setOwningReportUuid(String owningReportUuid) {
		this.owningReportUuid = owningReportUuid;
	}

	public String getAssignedToId() {
		return assignedToId;
	}

	public void setAssignedToId(String assignedToId) {
		this.assignedToId = assignedToId;
	}

	/**
	 * The text form is the counter alone, and it is null while counter is unset.
	 */
	@Override
	public String toString() {
		return this.counter;
	}

	/**
	 * Asks each top-level detail to search itself for the detail type id and returns the first
	 * non-null hit, or null when none match or the list is empty.
	 */
	public Detail findDetail(String detailTypeId) {
		Detail detail = null;
		for(Detail d: details) {
			detail = d.findDetail(detailTypeId);
			if(detail != null) {
				break;
			}
		}
		return detail;
	}

	/**
	 * Same first-hit search as findDetail, but using each detail's findRefersTo.
	 */
	public Detail findRefersTo(String id) {
		Detail detail = null;
		for(Detail d: details) {
			detail = d.findRefersTo(id);
			if(detail != null) {
				break;
			}
		}
		return detail;
	}

	/**
	 * Parser.saveXml receives this object, which supplies toXML and fileName, so the saved copy is
	 * named by reportType plus the suffix.
	 */
	public void saveLast(Context context) {
		Parser.saveXml(context, this);
	}

	/**
	 * Reads back the copy written by saveLast; the argument must equal the reportType used at save
	 * time for the file names to match.
	 */
	public static Report getLast(Context context, String reportTypeId) {
		return new ReportParser().getReportFromDisk(context, reportTypeId + Report.LAST_REPORT_FILE_SUFFIX);
	}

	public String getDetail1() {
		return detail1;
	}

	public void setDetail1(String detail1) {
		this.detail1 = detail1;
	}

	public String getDetail2() {
		return detail2;
	}

	public void setDetail2(String detail2) {
		this.detail2 = detail2;
	}

	public String getDetail3() {
		return detail3;
	}

	public void setDetail3(String detail3) {
		this.detail3 = detail3;
	}

	public String getDetail4() {
		return detail4;
	}

	public void setDetail4(String detail4) {
		this.detail4 = detail4;
	}

	public String getDetail5() {
		return detail5;
	}

	public void setDetail5(String detail5) {
		this.detail5 = detail5;
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		if(this.id != null) {
			sb.append(String.format("<report id='%s'>", this.id));
		} else {
			sb.append("<report>");
		}
		if(this.uuid != null) {
			sb.append(String.format("<uuid>%s</uuid>", this.uuid));
		}
		if(this.reportType != null) {
			sb.append(String.format("<reportType>%s</reportType>", this.reportType));
		}
		if(this.owningReport != null) {
			sb.append(String.format("<owningReport>%s</owningReport>", this.owningReport));
		}
		if(this.owningReportUuid != null) {
			sb.append(String.format("<owningReportUuid>%s</owningReportUuid>", this.owningReportUuid));
		}
		if(this.counter != null) {
			sb.append(String.format("<counter><![CDATA[%s]]></counter>", this.counter));
		}
		// The field is written directly; the setter has already stripped unprintable characters.
		if(this.address != null) {
			sb.append(String.format("<address><![CDATA[%s]]></address>", this.address));
		}
		Utilities.makeElement(sb, "latitude", this.latitude);
		Utilities.makeElement(sb, "longitude", this.longitude);
		Utilities.makeElement(sb, "addressCopyFrom", this.addressCopyFrom);
		if(this.type != null) {
			sb.append(String.format("<type><![CDATA[%s]]></type>", this.type));
		}
		Utilities.makeElement(sb, "assignedToId", this.assignedToId);
		Utilities.makeElement(sb, "mainPhoto", this.mainPhoto);
		Utilities.makeElement(sb, "mainPhotoS3", this.mainPhotoS3);
		Utilities.makeElement(sb, "mainPhotoYt", this.mainPhotoYt);
		sb.append("<details>");
		for(Detail d: this.details) {
			sb.append(d.toXml());
		}
		sb.append("</details>");
		if(this.polygonPoints.size() > 0) {
			sb.append("<polygonPoints>");
			for(String s: this.polygonPoints) {
				// Points are appended as they are, without CDATA.
				sb.append("<polygonPoint>").append(s).append("</polygonPoint>");
			}
			sb.append("</polygonPoints>");
		}
		sb.append("</report>");
		return sb.toString();
	}

	@Override
	public String fileName() {
		return this.reportType + Report.LAST_REPORT_FILE_SUFFIX;
	}
}
