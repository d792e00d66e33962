/*
 * Wraps a list of SyncReportType entries and serializes them inside a <syncReportTypes> element.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class SyncReportTypes {
	private List<SyncReportType> syncReportTypes = new ArrayList<SyncReportType>();

	public List<SyncReportType> getSyncReportTypes() {
		return syncReportTypes;
	}

	public void setSyncReportTypes(List<SyncReportType> syncReportTypes) {
		this.syncReportTypes = syncReportTypes;
	}
	
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		// The wrapper is written even for an empty list, giving
		// <syncReportTypes></syncReportTypes>, unlike StatusIcons and TaskTypes.
		sb.append("<syncReportTypes>");
		for (SyncReportType srt : syncReportTypes) {
			sb.append(srt.toXML());
		}
		sb.append("</syncReportTypes>");
		
		return sb.toString();
	}		
}
