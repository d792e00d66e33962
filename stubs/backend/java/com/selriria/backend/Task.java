// Part of the backend stand-in (see Backend): an activity (task) on a report; the app shows them as dateDetails.
package com.selriria.backend;

import java.util.Date;

final class Task {
	String id;
	String reportId;
	String taskTypeId;
	String name;
	boolean schedule;
	String note;
	String createdBy;
	String assignedTo;
	String email;
	String date;
	boolean completed;
	String dateCompleted;
	Date assignedDate;
	int minutes;
}
