// Part of the backend stand-in (see Backend): a report or record the server keeps.
package com.selriria.backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class StoredReport {
	final String id;
	String reportType;
	String uuid;
	String status = "new";
	String createdBy;
	String assignedTo;
	Date dateCreated;
	String latitude;
	String longitude;
	String address;
	String owningReport;
	String parentId;
	String counter;
	String reporterName;
	String reporterEmail;
	String reporterPhone;
	boolean deleted;
	List<StoredDetail> details = new ArrayList<StoredDetail>();
	List<Task> tasks = new ArrayList<Task>();
	List<StoredFile> photos = new ArrayList<StoredFile>();

	StoredReport(String id) {
		this.id = id;
	}
}
