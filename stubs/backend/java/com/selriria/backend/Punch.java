// Part of the backend stand-in (see Backend): a punch-clock entry or a location check-in.
package com.selriria.backend;

final class Punch {
	String userId;
	String statusId;
	String jobId;
	String taskId;
	String time;
	String latitude;
	String longitude;
	String accuracy;
}
