/*
 * Holds the device's own account: its id, password, registration id, app version and the owner's
 * contact details. Every field has a getter and a setter. As a ToXml, it supplies both its XML
 * form and the file name it is kept under, so generic save code can write it. The password, name,
 * email and phone go in CDATA. The id, registration id and app version go as plain elements.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

/**
 * The device's own account, kept in userProfile.xml
 */
public class UserProfile implements ToXml {
	private String id;
	private String passWord;
	private String gcmRegId;
	private String appVersion;
	private String name;
	private String email;
	private String phone;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getGcmRegId() {
		return gcmRegId;
	}

	public void setGcmRegId(String gcmRegId) {
		this.gcmRegId = gcmRegId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<userProfile>");
		Utilities.makeElement(sb, "id", id);
		Utilities.makeCdataElement(sb, "passWord", passWord);
		Utilities.makeElement(sb, "gcmRegId", gcmRegId);
		Utilities.makeElement(sb, "appVersion", appVersion);
		Utilities.makeCdataElement(sb, "name", name);
		Utilities.makeCdataElement(sb, "email", email);
		Utilities.makeCdataElement(sb, "phone", phone);
		sb.append("</userProfile>");
		return sb.toString();
	}

	/**
	 * This fixed name means there is only one profile file per app.
	 */
	@Override
	public String fileName() {
		return "userProfile.xml";
	}
}
