/*
 * Holds the id and name of a child report type. It writes them as a subReportType element with the
 * name in CDATA.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

/**
 * A child report type
 */
public class SubReportType {
	private Long id;
	private String name;

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<subReportType>");
		Utilities.makeElement(sb, "id", id);
		Utilities.makeCdataElement(sb, "name", name);
		sb.append("</subReportType>");
		return sb.toString();
	}
}
