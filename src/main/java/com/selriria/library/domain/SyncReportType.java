/*
 * Pairs a report type id with two version strings and serializes them as one <syncReportType>
 * element keyed by an id attribute.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class SyncReportType {
	private Long id;
	/**
	 * Both versions default to "-1", which hasReportsVersion treats as absent.
	 */
	private String reportTypeVersion = "-1";
	private String reportsVersion = "-1";
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getReportTypeVersion() {
		return reportTypeVersion;
	}
	public void setReportTypeVersion(String reportTypeVersion) {
		this.reportTypeVersion = reportTypeVersion;
	}
	public String getReportsVersion() {
		return reportsVersion;
	}
	
	public boolean hasReportsVersion() {
		
		// True only for a non-null value that, after trimming, is neither empty nor "-1"; for
		// example, " 5 " is true, while " -1 " and "" are false.
		return ((!(reportsVersion == null) && !reportsVersion.trim().equals("") && !reportsVersion.trim().equals("-1")));
	}

	public void setReportsVersion(String reportsVersion) {
		this.reportsVersion = reportsVersion;
	}

	
	public String toXML() {
		StringBuilder sb = new StringBuilder();
	
		// %d formats the Long id, so id 7 gives id="7", and a null id prints as null.
		sb.append(String.format("<syncReportType id=\"%d\">", id));
		Utilities.makeElement(sb, "reportTypeVersion", reportTypeVersion);
		Utilities.makeElement(sb, "reportsVersion", reportsVersion);
		sb.append("</syncReportType>");
		return sb.toString();
	}
}
