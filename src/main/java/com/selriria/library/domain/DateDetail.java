/*
 * Holds one activity of a report: its id and name, a due date, a separate new date, a completion
 * flag with its own completion date, a note, a user and the report it belongs to. The due date can
 * be replaced after construction.
 */
package com.selriria.library.domain;

/**
 * An activity (scheduled or completed task) on a report
 */
public class DateDetail {
	private String id;
	private String name;
	private String date;
	private String newDate;
	/**
	 * An activity that has not been marked done reads as not completed.
	 */
	private boolean completed = false;
	private String dateCompleted;
	private String note;
	private String user;
	private Report report;

	public DateDetail() {
	}

	/**
	 * @param date - Due date in Utilities.SDF format
	 */
	public DateDetail(String id, String date, String name) {
		// The other fields stay null until they are set.
		this.id = id;
		this.date = date;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getNewDate() {
		return newDate;
	}

	public void setNewDate(String newDate) {
		this.newDate = newDate;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getDateCompleted() {
		return dateCompleted;
	}

	public String getNote() {
		return note;
	}

	public String getUser() {
		return user;
	}

	public Report getReport() {
		return report;
	}
}
