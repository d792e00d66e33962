/*
 * Holds one user's startup settings, filled through setters, and turns them into a single
 * <startup> XML document through toXML, with fileName naming the per-user file it belongs in. The
 * same object also answers lookups. It picks the user's current punch-clock status out of its
 * status list, counts report and record types from its ReportTypes, and splits the three
 * comma-separated filter strings into lists or single items. The derived methods read whatever the
 * setters last stored and check nothing beforehand, so call them only after the fields they use
 * are filled.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StartupData implements ToXml {
	/**
	 * message and password start null, so toXML leaves their elements out until they are set.
	 */
	private String message = null;
	private String username;
	private String password = null;
	/**
	 * restarts starts at 0 rather than null, so it holds a number whenever toXML writes it, which
	 * it does without a check.
	 */
	private Integer restarts = Integer.valueOf(0);
	private String userDescription;
	private String appName;
	private String privacyPolicy;
	private String termsConditions;
	private String helpPage;
	private String trackInterval;
	private String user;
	private String reportType;
	private Boolean startupEnabled;
	private Boolean submitEnabled;
	private Boolean startupPlayOnce;
	private Boolean submitPlayOnce;
	private Boolean userMayDismiss;
	private Boolean userMayTurnOff;
	/**
	 * These played-once and turned-off values are strings, unlike the Boolean settings above, so
	 * toXML writes them exactly as stored rather than through %b.
	 */
	private String startupPlayedOnce;
	private String submitPlayedOnce;
	private String turnedOff;
	/**
	 * Both version fields start as the empty string, so toXML writes empty elements for them
	 * unless they are set to null.
	 */
	private String lastReportTypeVersion = "";
	private String lastSubmitVersion = "";
	private ReportTypes reportTypes;
	private String newDeviceMessage;
	private String appStartupMessage;
	private String userRealName;
	private String punchClockJob;
	private Boolean punchClockJobRequired;
	private Boolean punchClockTaskRequired;
	private Boolean punchClockTaskFromJob;
	private String punchClockTask;
	private PunchClockStatuses punchClockStatuses;
	private String userType;
	/**
	 * registered starts false; toXML always writes it, and %b would render a null here as false.
	 */
	private Boolean registered = Boolean.valueOf(false);
	private String status;
	private String jobId;
	private String taskId;
	private String privacyPolicyVersion;
	private String termsConditionsVersion;
	private String userFilter1;
	private String userFilter2;
	private String userFilter3;
	/**
	 * Kept apart from the three userFilter fields; the getUserFilter methods read the fields, not
	 * this list.
	 */
	private List<String> userFilter = new ArrayList<String>();
	/**
	 * s3enabled starts false and is written by toXML through makeElement without a null check.
	 */
	private Boolean s3enabled = Boolean.valueOf(false);
	private String appId;
	private String userTypeId;
	
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public Boolean getStartupEnabled() {
		return startupEnabled;
	}
	public void setStartupEnabled(Boolean startupEnabled) {
		this.startupEnabled = startupEnabled;
	}
	public Boolean getSubmitEnabled() {
		return submitEnabled;
	}
	public void setSubmitEnabled(Boolean submitEnabled) {
		this.submitEnabled = submitEnabled;
	}
	public Boolean getStartupPlayOnce() {
		return startupPlayOnce;
	}
	public void setStartupPlayOnce(Boolean startupPlayOnce) {
		this.startupPlayOnce = startupPlayOnce;
	}
	public Boolean getSubmitPlayOnce() {
		return submitPlayOnce;
	}
	public void setSubmitPlayOnce(Boolean submitPlayOnce) {
		this.submitPlayOnce = submitPlayOnce;
	}
	public Boolean getUserMayDismiss() {
		return userMayDismiss;
	}
	public void setUserMayDismiss(Boolean userMayDismiss) {
		this.userMayDismiss = userMayDismiss;
	}
	public Boolean getUserMayTurnOff() {
		return userMayTurnOff;
	}
	public void setUserMayTurnOff(Boolean userMayTurnOff) {
		this.userMayTurnOff = userMayTurnOff;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getStartupPlayedOnce() {
		return startupPlayedOnce;
	}
	public void setStartupPlayedOnce(String startupPlayedOnce) {
		this.startupPlayedOnce = startupPlayedOnce;
	}
	public String getSubmitPlayedOnce() {
		return submitPlayedOnce;
	}
	public void setSubmitPlayedOnce(String submitPlayedOnce) {
		this.submitPlayedOnce = submitPlayedOnce;
	}
	public String getTurnedOff() {
		return turnedOff;
	}
	public void setTurnedOff(String turnedOff) {
		this.turnedOff = turnedOff;
	}
	public String getLastReportTypeVersion() {
		return lastReportTypeVersion;
	}
	public void setLastReportTypeVersion(String lastReportTypeVersion) {
		this.lastReportTypeVersion = lastReportTypeVersion;
	}
	public String getLastSubmitVersion() {
		return lastSubmitVersion;
	}
	public void setLastSubmitVersion(String lastSubmitVersion) {
		this.lastSubmitVersion = lastSubmitVersion;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUserDescription() {
		return userDescription;
	}
	public String getUserRealName() {
		return userRealName;
	}
	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}
	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public ReportTypes getReportTypes() {
		return reportTypes;
	}
	public void setReportTypes(ReportTypes reportTypes) {
		this.reportTypes = reportTypes;
	}
	public String getNewDeviceMessage() {
		return newDeviceMessage;
	}
	public void setNewDeviceMessage(String newDeviceMessage) {
		this.newDeviceMessage = newDeviceMessage;
	}
	public String getAppStartupMessage() {
		return appStartupMessage;
	}
	public void setAppStartupMessage(String appStartupMessage) {
		this.appStartupMessage = appStartupMessage;
	}
	/**
	 * Asks reportTypes for the "report" kind with true as second argument; reportTypes must
	 * already be set, since it is dereferenced without a null check.
	 */
	public List<ReportType> getUsersReportTypes() {
		return reportTypes.getReportTypes("report", true);
	}
	/**
	 * Same lookup for the "record" kind, with the same requirement that reportTypes is set.
	 */
	public List<ReportType> getUsersRecordTypes() {
		return reportTypes.getReportTypes("record", true);		
	}
	/**
	 * Fetches both lists afresh and adds their sizes; for example, 2 report types and 3 record
	 * types give 5.
	 */
	public int qtyUserReportRecordTypes() {
		return getUsersReportTypes().size() + getUsersRecordTypes().size();
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getTrackInterval() {
		return trackInterval;
	}
	public void setTrackInterval(String trackInterval) {
		this.trackInterval = trackInterval;
	}
	public String getHelpPage() {
		return helpPage;
	}
	public void setHelpPage(String helpPage) {
		this.helpPage = helpPage;
	}
	public String getPrivacyPolicy() {
		return privacyPolicy;
	}
	public void setPrivacyPolicy(String privacyPolicy) {
		this.privacyPolicy = privacyPolicy;
	}
	public String getTermsConditions() {
		return termsConditions;
	}
	public void setTermsConditions(String termsConditions) {
		this.termsConditions = termsConditions;
	}
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
	public Boolean getRegistered() {
		return registered;
	}
	public void setRegistered(Boolean registered) {
		this.registered = registered;
	}
	public String getPunchClockJob() {
		return punchClockJob;
	}
	public void setPunchClockJob(String punchClockJob) {
		this.punchClockJob = punchClockJob;
	}
	public Boolean getPunchClockJobRequired() {
		return punchClockJobRequired;
	}
	public void setPunchClockJobRequired(Boolean punchClockJobRequired) {
		this.punchClockJobRequired = punchClockJobRequired;
	}
	public Boolean getPunchClockTaskRequired() {
		return punchClockTaskRequired;
	}
	public void setPunchClockTaskRequired(Boolean punchClockTaskRequired) {
		this.punchClockTaskRequired = punchClockTaskRequired;
	}
	public Boolean getPunchClockTaskFromJob() {
		return punchClockTaskFromJob;
	}
	public void setPunchClockTaskFromJob(Boolean punchClockTaskFromJob) {
		this.punchClockTaskFromJob = punchClockTaskFromJob;
	}
	public String getPunchClockTask() {
		return punchClockTask;
	}
	public void setPunchClockTask(String punchClockTask) {
		this.punchClockTask = punchClockTask;
	}
	public PunchClockStatuses getPunchClockStatuses() {
		return punchClockStatuses;
	}
	public void setPunchClockStatuses(
			PunchClockStatuses punchClockStatuses) {
		this.punchClockStatuses = punchClockStatuses;
	}
	public String getStatus() {
		return status;
	}
	public Boolean getS3enabled() {
		return s3enabled;
	}
	public void setS3enabled(Boolean s3enabled) {
		this.s3enabled = s3enabled;
	}
	/**
	 * Resolves the stored status id to its PunchClockStatus entry by comparing ids with equals. It
	 * returns null when no id is stored, when the status list is missing or empty, or when no
	 * entry matches, and it returns the first match if several share the id.
	 */
	public PunchClockStatus getUserStatus() {
		if (status == null) {
			return null;
		}
		if (punchClockStatuses == null || punchClockStatuses.getPunchClockStatuses().size() == 0) {
			return null;
		}

		// The loop variable shadows the status field, so the stored id must be read as this.status
		// inside the loop.
		for (PunchClockStatus status : punchClockStatuses.getPunchClockStatuses()) {
			if (status.getId().equals(this.status)) {
				return status;
			}
		}
		return null;
	}
	public void setStatus(String status) {
		this.status = status;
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
	public String getPrivacyPolicyVersion() {
		return privacyPolicyVersion;
	}
	public void setPrivacyPolicyVersion(String privacyPolicyVersion) {
		this.privacyPolicyVersion = privacyPolicyVersion;
	}
	public String getTermsConditionsVersion() {
		return termsConditionsVersion;
	}
	public void setTermsConditionsVersion(String termsConditionsVersion) {
		this.termsConditionsVersion = termsConditionsVersion;
	}
	public String getUserFilter1() {
		return userFilter1;
	}
	public void setUserFilter1(String userFilter1) {
		this.userFilter1 = userFilter1;
	}
	public String getUserFilter2() {
		return userFilter2;
	}
	public void setUserFilter2(String userFilter2) {
		this.userFilter2 = userFilter2;
	}
	
	/**
	 * Maps 1, 2 and 3 to userFilter1, userFilter2 and userFilter3; any other number, including 0,
	 * gives null.
	 */
	public String getUserFilter(int f) {
		String userFilter;

		switch (f) {
		case 1:
			userFilter = userFilter1;
			break;
		case 2:
			userFilter = userFilter2;
			break;
		case 3:
			userFilter = userFilter3;
			break;
		default:
			userFilter = null;
			break;
		}
		return userFilter;
	}
	
	/**
	 * Splits the chosen filter on commas without trimming, so "a, b" yields "a" and " b". A null
	 * filter yields an empty list, an empty string yields one empty item, and split drops trailing
	 * empty items, so "a,b," gives two.
	 */
	public List<String> getUserFilters(int f) {
		List<String> ret = new ArrayList<String>();
		
		String s = getUserFilter(f);
		if (s != null) {
			String[] l = s.split(",");
			Collections.addAll(ret, l);
		}
		return ret;	
	}
	
	/**
	 * Returns the zero-based l-th comma-separated item of filter f, or null when the filter is
	 * null or l is past the end. For example, with "x,y", l=1 gives "y" and l=2 gives null. l must
	 * not be negative, because only the upper bound is checked.
	 */
	public String getUserFilter(int f, int l) {
		String ret = null;
		
		String s = getUserFilter(f);
		if (s != null) {
			String[] li = s.split(",");
			if (l < li.length) {
				ret = li[l];
			}
		}
		return ret;
	}

	public String getUserFilter3() {
		return userFilter3;
	}
	public void setUserFilter3(String userFilter3) {
		this.userFilter3 = userFilter3;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public Integer getRestarts() {
		return restarts;
	}
	public void setRestarts(Integer restarts) {
		this.restarts = restarts;
	}
	public String getUserTypeId() {
		return userTypeId;
	}
	public void setUserTypeId(String userTypeId) {
		this.userTypeId = userTypeId;
	}
	/**
	 * Appends elements in a fixed order, so the order of these statements is the element order of
	 * the output. Fields behind a null check are left out when null. The makeElement calls from
	 * appStartupMessage onward and the three CDATA calls at the end pass values straight through,
	 * so how a null appears there is decided by Utilities.
	 */
	public String toXML() {
	
		StringBuilder sw = new StringBuilder();
		sw.append("<startup>");
		if (message != null) {
			Utilities.makeElement(sw, "message", message);
		}
		if (username != null) {
			Utilities.makeElement(sw, "username", username);
		}
		if (password != null) {
			Utilities.makeElement(sw, "password", password);
		}
		if (newDeviceMessage != null) {
			Utilities.makeElement(sw, "newDeviceMessage", newDeviceMessage);
		}
		// user, userType, trackInterval, reportType and the string flags below are written with
		// String.format, not through makeElement, so their text goes into the XML exactly as
		// stored.
		if (user != null) {
			sw.append(String.format("<user>%s</user>", user));
		}
		// Written even when registered is null, because %b turns null into false.
		sw.append(String.format("<registered>%b</registered>", registered));
		if (userType != null) {
			sw.append(String.format("<userType>%s</userType>", userType));
		}
		if (userRealName != null) {
			Utilities.makeElement(sw, "userRealName", userRealName);
		}
		if (appName != null) {
			Utilities.makeElement(sw, "appName", appName);
		}	
		if (trackInterval != null) {
			sw.append(String.format("<trackInterval>%s</trackInterval>", trackInterval));
		}	
		if (userDescription != null) {
			Utilities.makeElement(sw, "userDescription", userDescription);
		}
		if (reportType != null) {
			sw.append(String.format("<reportType>%s</reportType>", reportType));
		}	
		// The Boolean settings use %b and appear only when set, each as true or false.
		if (startupEnabled != null) {
			sw.append(String.format("<startupEnabled>%b</startupEnabled>", startupEnabled));
		}	
		if (submitEnabled != null) {
			sw.append(String.format("<submitEnabled>%b</submitEnabled>", submitEnabled));
		}	
		if (startupPlayOnce != null) {
			sw.append(String.format("<startupPlayOnce>%b</startupPlayOnce>", startupPlayOnce));
		}	
		if (submitPlayOnce != null) {
			sw.append(String.format("<submitPlayOnce>%b</submitPlayOnce>", submitPlayOnce));
		}	
		if (userMayDismiss != null) {
			sw.append(String.format("<userMayDismiss>%b</userMayDismiss>", userMayDismiss));
		}	
		if (userMayTurnOff != null) {
			sw.append(String.format("<userMayTurnOff>%b</userMayTurnOff>", userMayTurnOff));
		}
		if (startupPlayedOnce != null) {
			sw.append(String.format("<startupPlayedOnce>%s</startupPlayedOnce>", startupPlayedOnce));
		}
		if (submitPlayedOnce != null) {
			sw.append(String.format("<submitPlayedOnce>%s</submitPlayedOnce>", submitPlayedOnce));
		}
		if (turnedOff != null) {
			sw.append(String.format("<turnedOff>%s</turnedOff>", turnedOff));
		}
		Utilities.makeElement(sw, "appStartupMessage", appStartupMessage);
		Utilities.makeElement(sw, "punchClockJob", punchClockJob);	
		Utilities.makeElement(sw, "punchClockJobRequired", punchClockJobRequired);	
		Utilities.makeElement(sw, "punchClockTask", punchClockTask);	
		Utilities.makeElement(sw, "punchClockTaskRequired", punchClockTaskRequired);	
		Utilities.makeElement(sw, "punchClockTaskFromJob", punchClockTaskFromJob);	
		Utilities.makeElement(sw, "status", status);
		Utilities.makeElement(sw, "jobId", jobId);
		Utilities.makeElement(sw, "taskId", taskId);
		Utilities.makeElement(sw, "s3enabled", s3enabled);	
		Utilities.makeElement(sw, "userFilter1", userFilter1);
		Utilities.makeElement(sw, "userFilter2", userFilter2);
		Utilities.makeElement(sw, "userFilter3", userFilter3);
		Utilities.makeElement(sw, "appId", appId);
		Utilities.makeElement(sw, "restarts", restarts);
		Utilities.makeElement(sw, "userTypeId", userTypeId);

		// The nested status list and report types produce their own XML, which is inserted as-is
		// inside <startup>.
		if (punchClockStatuses != null) {
			sw.append(punchClockStatuses.toXML());
		}
		if (lastReportTypeVersion != null) {
			sw.append(String.format("<lastReportTypeVersion>%s</lastReportTypeVersion>", lastReportTypeVersion));
		}		
		if (lastSubmitVersion != null) {
			sw.append(String.format("<lastSubmitVersion>%s</lastSubmitVersion>", lastSubmitVersion));
		}		
		if (reportTypes != null) {
			sw.append(reportTypes.toXML());
		}
		// The help, privacy and terms pages come last, each written through makeCdataElement.
		Utilities.makeCdataElement(sw, "helpPage", helpPage);
		Utilities.makeCdataElement(sw, "privacyPolicy", privacyPolicy);
		Utilities.makeCdataElement(sw, "termsConditions", termsConditions);
		sw.append("</startup>");
		return sw.toString();
	}
	
	/**
	 * Adds the filter fields while they are still null, so the list starts with three nulls; later
	 * setUserFilter calls change the fields but not these entries.
	 */
	public StartupData() {
		userFilter.add(userFilter1);
		userFilter.add(userFilter2);
		userFilter.add(userFilter3);
	}
	/**
	 * Builds a per-user file name from any id; for example, "42" gives "user.42.xml", and a null
	 * id gives "user.null.xml" because %s prints null.
	 */
	public static String fileName(String u) {
		return String.format("user.%s.xml", u);
	}
	/**
	 * Names this object's file from the user field, not from username.
	 */
	public String fileName() {
		return fileName(user);
	}
}
