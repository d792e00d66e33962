/*
 * Describes a user: their comma-separated roles, whether they are a performer, and their current
 * punch-clock status, job and task. The status, job and task ids can be changed. toXML writes
 * everything, with only the name in CDATA.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class User {
	private String id;
	private String name;
	private String roles;
	private Boolean performer = false;
	private String statusId;
	private String jobId;
	private String taskId;
	private String email;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @param role - e.g. ROLE_ADMIN
	 * @return True if the role is one of the user's comma-separated roles
	 */
	public boolean hasRole(String role) {
		// A null roles string matches no role. Each part is trimmed, so "ROLE_USER, ROLE_ADMIN"
		// splits into "ROLE_USER" and " ROLE_ADMIN", and the second matches ROLE_ADMIN. The match
		// is exact and case-sensitive.
		if (roles != null) {
			for (String r : roles.split(",")) {
				if (r.trim().equals(role)) {
					return true;
				}
			}
		}
		return false;
	}

	public Boolean getPerformer() {
		return performer;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<user>");
		Utilities.makeElement(sb, "id", id);
		Utilities.makeCdataElement(sb, "name", name);
		Utilities.makeElement(sb, "roles", roles);
		// performer is a Boolean that defaults to false, so the element gets a value even when it
		// was never set.
		Utilities.makeElement(sb, "performer", performer);
		Utilities.makeElement(sb, "statusId", statusId);
		Utilities.makeElement(sb, "jobId", jobId);
		Utilities.makeElement(sb, "taskId", taskId);
		Utilities.makeElement(sb, "email", email);
		sb.append("</user>");
		return sb.toString();
	}

	@Override
	public String toString() {
		return name;
	}
}
