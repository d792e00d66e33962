/*
 * Fetches the task types of one report type from the server and maps the activityTypes root and
 * its taskType entries to domain objects.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.domain.TaskType;
import com.selriria.library.domain.TaskTypes;

public class TaskTypesParser extends Parser {

	private static final String TAG = TaskTypesParser.class.toString();

	public TaskTypesParser(){
		super(null, null);

		elementToClass.put("activityTypes", TaskTypes.class);
		elementToClass.put("taskType", TaskType.class);
	}
	
	public TaskTypes getTasksFromServer(Context context, Long reportTypeId){
		
		TaskTypes taskTypes = null;
		// A null reportTypeId formats as "null". A fetch or cast failure leaves the result null
		// because the catch is empty.
		String url = String.format("%sreportType/xmlShowTaskTypes?id=%d",  context.getString(R.string.app_order_url), reportTypeId);
		Log.d(TAG, url);
		try{
			taskTypes = (TaskTypes) getObjectFromUrl(url);
		}catch(Exception ex){}

		return taskTypes;
	}	
	
	
	
}
