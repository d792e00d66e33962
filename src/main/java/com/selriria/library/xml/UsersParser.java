/*
 * Fetches the list of users tied to a given user id from the server and maps the users root and
 * its user entries to domain objects.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.domain.User;
import com.selriria.library.domain.Users;

public class UsersParser extends Parser {

	private static final String TAG = UsersParser.class.toString();

	public UsersParser(){
		super(null, null);
		elementToClass.put("users", Users.class);		
		elementToClass.put("user", User.class);
	}
	
	/**
	 * There is no catch here, so fetch or cast failures reach the caller.
	 */
	public Users getUsersFromServer(Context context, String userId){
		String url = String.format("%sapplication/xmlAppUsers?userId=%s",  context.getString(R.string.app_order_url), userId);
		Log.d(TAG, url);
		return (Users) getObjectFromUrl(url);
	}	
}
