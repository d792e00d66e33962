/*
 * Holds a list of TaskType entries and serializes them, each through its own toXML, inside one
 * <taskTypes> element.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class TaskTypes {
	private List<TaskType> taskTypes = new ArrayList<TaskType>();

	public List<TaskType> getTaskTypes() {
		return taskTypes;
	}

	public void setTaskTypes(List<TaskType> taskTypes) {
		this.taskTypes = taskTypes;
	}	
	
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		// An empty list yields an empty string with no wrapper; the list must not be null.
		if (taskTypes.size() > 0) {
			sb.append("<taskTypes>");
			for (TaskType taskType : taskTypes) {
				sb.append(taskType.toXML());
			}
			sb.append("</taskTypes>");			
		}			
		return sb.toString();
	}
}
