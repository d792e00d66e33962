/*
 * Receives a submission's response text through one method and a report id through the other.
 */
package com.selriria.library.utility;

public interface SubmitResponder {
	void processResponse(String response);

	void proceed(String reportId);
}
