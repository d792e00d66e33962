package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.DateDetails;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Photo;
import com.selriria.library.domain.Report;

/**
 * Get activities (scheduled and completed tasks) from the server
 */
public class DateDetailsParser extends Parser {
	private static final String TAG = DateDetailsParser.class.toString();

	public DateDetailsParser() {
		// details, notes and photos are containers: their children attach to the enclosing object,
		// e.g. each <photo> inside <photos> goes to that object's list that takes a Photo.
		super(new String[]{"details", "notes", "photos"}, null);
		elementToClass.put("dateDetails", DateDetails.class);
		elementToClass.put("dateDetail", DateDetail.class);
		elementToClass.put("report", Report.class);
		elementToClass.put("detail", Detail.class);
		elementToClass.put("photo", Photo.class);
	}

	/**
	 * @param context  - The calling android context
	 * @param reportId - Report id
	 * @return The report's activities, or null on failure
	 */
	public DateDetails getActivitiesFromServer(Context context, String reportId) {
		// reportId is inserted unencoded.
		String url = String.format("%sreport/getXmlActivities?reportId=%s", context.getString(R.string.app_order_url), reportId);
		Log.d(TAG, url);
		return (DateDetails) getObjectFromUrl(url);
	}

	/**
	 * @param context      - The calling android context
	 * @param userId       - User id
	 * @param reportTypeId - Report type id
	 * @param mdyy         - Date as M/d/yy
	 * @return The user's activities due that day, each with its report, or null on failure
	 */
	public DateDetails getActivitiesForDate(Context context, String userId, String reportTypeId, String mdyy) {
		// The date goes in unencoded, slashes included, e.g. date=3/7/14.
		String url = String.format("%sreport/getXmlActivitiesForDate?userId=%s&reportTypeId=%s&date=%s",
				context.getString(R.string.app_order_url), userId, reportTypeId, mdyy);
		Log.d(TAG, url);
		return (DateDetails) getObjectFromUrl(url);
	}
}
