/*
 * Links a report status to an icon file name and an icon URL. toXML puts the status and the URL in
 * CDATA and the file name as a plain element. The status itself has no getter.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

/**
 * The icon shown for reports of a status
 */
public class StatusIcon {
	private String status;
	private String iconFileName;
	private String iconUrl;

	public String getIconFileName() {
		return iconFileName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<statusIcon>");
		Utilities.makeCdataElement(sb, "status", status);
		Utilities.makeElement(sb, "iconFileName", iconFileName);
		Utilities.makeCdataElement(sb, "iconUrl", iconUrl);
		sb.append("</statusIcon>");
		return sb.toString();
	}
}
