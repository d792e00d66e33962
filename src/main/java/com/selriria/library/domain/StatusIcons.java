/*
 * Holds a list of StatusIcon entries and serializes them, each through its own toXML, inside one
 * <statusIcons> element.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class StatusIcons {
	private List<StatusIcon> statusIcons = new ArrayList<StatusIcon>();

	public List<StatusIcon> getStatusIcons() {
		return statusIcons;
	}

	public void setStatusIcons(List<StatusIcon> statusIcons) {
		this.statusIcons = statusIcons;
	}	
	
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		// An empty list produces an empty string with no wrapper element; the list itself must not
		// be null.
		if (statusIcons.size() > 0) {
			sb.append("<statusIcons>");
			for (StatusIcon statusIcon : statusIcons) {
				sb.append(statusIcon.toXML());
			}
			sb.append("</statusIcons>");			
		}			
		return sb.toString();
	}
}
