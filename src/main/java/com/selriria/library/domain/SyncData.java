/*
 * Carries the version markers for a sync, which are the user, app, startup, submit, privacy-policy
 * and terms versions plus a per-report-type list. It also holds a dontRun value and a newVersion
 * value. toXML writes all of them as one <syncData> document and logs it, and fileName names the
 * file by user id.
 */
package com.selriria.library.domain;

import android.util.Log;

import com.selriria.library.utility.Utilities;

public class SyncData implements ToXml {
	/**
	 * dontRun and newVersion start null, while every version string starts at "0", so a fresh
	 * object reports version 0 for each.
	 */
	private String dontRun = null;
	private String newVersion = null;
	private String userVersion = "0";
	private String startupVersion = "0";
	private String submitVersion = "0";
	private String appVersion = "0";
	private String privacyPolicyVersion = "0";
	private String termsConditionsVersion = "0";
	/**
	 * Starts as an empty holder so that toXML can serialize it without a check; it must stay
	 * non-null for toXML to run.
	 */
	private SyncReportTypes syncReportTypes = new SyncReportTypes();
	private String userId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Leaves userId null, so fileName gives "sync.null.xml" until setUserId is called.
	 */
	public SyncData() {
	}
	
	public SyncData(String userId) {
		this.userId = userId;
	}
		
	public String getStartupVersion() {
		return startupVersion;
	}
	public void setStartupVersion(String startupVersion) {
		this.startupVersion = startupVersion;
	}
	public String getSubmitVersion() {
		return submitVersion;
	}
	public void setSubmitVersion(String submitVersion) {
		this.submitVersion = submitVersion;
	}
	public String getDontRun() {
		return dontRun;
	}
	public void setDontRun(String dontRun) {
		this.dontRun = dontRun;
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
	public String getUserVersion() {
		return userVersion;
	}
	public void setUserVersion(String userVersion) {
		this.userVersion = userVersion;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public SyncReportTypes getSyncReportTypes() {
		return syncReportTypes;
	}
	public String getNewVersion() {
		return newVersion;
	}
	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}
	public void setSyncReportTypes(SyncReportTypes syncReportTypes) {
		this.syncReportTypes = syncReportTypes;
	}
	
	/**
	 * Passes every field to makeElement without null checks, in a fixed order, then appends the
	 * nested report-type versions.
	 */
	public String toXML() {
		StringBuilder sw = new StringBuilder();
		sw.append("<syncData>");
		Utilities.makeElement(sw, "userId", userId);
		Utilities.makeElement(sw, "dontRun", dontRun);		
		Utilities.makeElement(sw, "newVersion", newVersion);
		Utilities.makeElement(sw, "userVersion", userVersion);
		Utilities.makeElement(sw, "appVersion", appVersion);
		Utilities.makeElement(sw, "startupVersion", startupVersion);
		Utilities.makeElement(sw, "submitVersion", submitVersion);
		Utilities.makeElement(sw, "privacyPolicyVersion", privacyPolicyVersion);
		Utilities.makeElement(sw, "termsConditionsVersion", termsConditionsVersion);
		sw.append(syncReportTypes.toXML());
		sw.append("</syncData>");
		String ret = sw.toString();
		// Logs the complete XML at info level, with the class name as tag, on every call.
		Log.i(this.getClass().toString(), ret);
		return ret;
	}
	
	/**
	 * For example, userId "42" gives "sync.42.xml".
	 */
	public String fileName() {
		return String.format("sync.%s.xml", userId);
	}
}
