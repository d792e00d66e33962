/*
 * Callback that ReportEndlessAdapter calls after it appends a newly fetched page of reports.
 */
package com.selriria.library.adapter;

public interface EndlessUpdate {
	void appendUpdate();
}
