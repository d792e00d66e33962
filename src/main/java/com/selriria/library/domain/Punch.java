/*
 * Records one punch-clock event for a user, with the chosen status, job and task. The time is
 * stamped when the object is built, and the position is taken if a fix exists. toXml writes
 * everything as plain elements inside a punch element.
 */
package com.selriria.library.domain;

import android.location.Location;

import com.selriria.library.utility.Utilities;

import java.util.Date;

/**
 * One punch of the punch clock, posted to userPunch/xmlCreate
 */
public class Punch {
	private String userId;
	private String statusId;
	private String jobId;
	private String taskId;
	private String time;
	private Double latitude;
	private Double longitude;

	/**
	 * @param location - Last fix, may be null
	 */
	public Punch(String userId, String statusId, String jobId, String taskId, Location location) {
		this.userId = userId;
		this.statusId = statusId;
		this.jobId = jobId;
		this.taskId = taskId;
		// The time is taken at construction, not when the XML is written, so a punch queued for
		// upload keeps its original time.
		this.time = Utilities.SDF.format(new Date());
		// Without a fix, latitude and longitude stay null and are still passed to makeElement.
		if (location != null) {
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
		}
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<punch>");
		Utilities.makeElement(sb, "userId", userId);
		Utilities.makeElement(sb, "statusId", statusId);
		Utilities.makeElement(sb, "jobId", jobId);
		Utilities.makeElement(sb, "taskId", taskId);
		Utilities.makeElement(sb, "time", time);
		// Here the Double values are passed to makeElement, not strings.
		Utilities.makeElement(sb, "latitude", latitude);
		Utilities.makeElement(sb, "longitude", longitude);
		sb.append("</punch>");
		return sb.toString();
	}
}
