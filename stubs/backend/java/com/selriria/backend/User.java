// Part of the backend stand-in (see Backend): a user account the server keeps.
package com.selriria.backend;

final class User {
	String id;
	String username;
	String password;
	String name;
	String email;
	String phone;
	String roles = "ROLE_USER";
	boolean performer;
	boolean registered;
	String userType;
	String description;
	String udid;
	String pnId;
	String statusId;
	String jobId;
	String taskId;
	boolean notify;
	int version = 1;

	String displayName() {
		if (name != null) {
			return name;
		}
		return username != null ? username : "User " + id;
	}
}
