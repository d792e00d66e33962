/*
 * Describes a task type: its id, name, note, role and whether it is scheduled. It writes itself as
 * a taskType element with the name and note in CDATA.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class TaskType {
	private String id;
	/**
	 * An unnamed task type therefore shows as an empty string in toString, not as null.
	 */
	private String name = "";
	private String note;
	/**
	 * The default is false, not null, so getSchedule returns false until a value is set.
	 */
	private Boolean schedule = false;
	private String role;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNote() {
		return note;
	}

	public Boolean getSchedule() {
		return schedule;
	}

	public String getRole() {
		return role;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<taskType>");
		Utilities.makeElement(sb, "id", id);
		Utilities.makeCdataElement(sb, "name", name);
		Utilities.makeCdataElement(sb, "note", note);
		Utilities.makeElement(sb, "schedule", schedule);
		Utilities.makeElement(sb, "role", role);
		sb.append("</taskType>");
		return sb.toString();
	}

	@Override
	public String toString() {
		return name;
	}
}
