/*
 * Holds the result of a report submission: a message, status, report id and uuid; uuid is the only
 * field with a setter.
 */
package com.selriria.library.domain;

public class ReportResponse {
	private String message;
	private String Status;
	private String ReportId;
	private String uuid = null;

	public ReportResponse() {
	}
	
	public ReportResponse(String message, String status) {
		this.message = message;
		this.Status = status;
	}

	public String getStatus() {
		return Status;
	}

	public String getReportId() {
		return ReportId;
	}

	public String getMessage() {
		return message;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
}
