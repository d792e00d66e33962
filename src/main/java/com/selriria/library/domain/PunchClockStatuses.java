/*
 * Wraps a list of PunchClockStatus entries and writes them as one punchClockStatuses XML element,
 * whose body is each entry's own XML in list order.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class PunchClockStatuses {
	private List<PunchClockStatus> punchClockStatuses = new ArrayList<PunchClockStatus>();

	public List<PunchClockStatus> getPunchClockStatuses() {
		return punchClockStatuses;
	}

	public void setPunchClockStatuses(List<PunchClockStatus> punchClockStatuses) {
		this.punchClockStatuses = punchClockStatuses;
	}
	
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<punchClockStatuses>");
		for(PunchClockStatus pcs: punchClockStatuses) {
			sb.append(pcs.toXML());
		}
		sb.append("</punchClockStatuses>");
		return sb.toString();
	}
}
