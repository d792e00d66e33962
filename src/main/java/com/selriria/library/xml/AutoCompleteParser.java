package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Get the values already entered in a detail that match a search text
 */
public class AutoCompleteParser extends Parser {
	private static final String TAG = AutoCompleteParser.class.toString();

	/**
	 * Parser fills values by reflection: the reply's <values> element becomes a container of
	 * String items, one per child element whatever its name.
	 */
	static class AutoComplete {
		List<String> values = new ArrayList<String>();
	}

	public AutoCompleteParser() {
		elementToClass.put("autoComplete", AutoComplete.class);
	}

	/**
	 * @param context      - The calling android context
	 * @param reportTypeId - Report type id
	 * @param detailTypeId - Detail type id
	 * @param text         - Text typed so far
	 * @return Matching values, empty if none or the server can't be reached
	 */
	public List<String> get(Context context, String reportTypeId, String detailTypeId, String text) {
		// Only the search text is URL-encoded; both ids go in as given.
		String url = String.format("%sreport/getXmlAutoComplete?reportTypeId=%s&detailTypeId=%s&search=%s",
				context.getString(R.string.app_order_url), reportTypeId, detailTypeId, Utilities.encode(text));
		Log.d(TAG, url);
		AutoComplete autoComplete = (AutoComplete) getObjectFromUrl(url);
		// Never null: a failed fetch or an unreadable reply gives a new empty list.
		return autoComplete == null ? new ArrayList<String>() : autoComplete.values;
	}
}
