/*
 * Reads the saved user profile from userProfile.xml in app storage and sends profile changes to
 * the server. The two update methods read plain-text replies and judge them by their prefix.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.utility.Utilities;

import java.io.File;

public class UserProfileParser extends Parser{

	private static final String TAG = UserProfileParser.class.toString();
	
	public UserProfileParser(){
		super(null, null);
		elementToClass.put("userProfile", UserProfile.class);
	}

	/**
	 * When the file does not exist, a new empty profile is returned rather than null; otherwise
	 * the parsed object is returned.
	 */
	public UserProfile getUserProfile(Context context){
		UserProfile ret = new UserProfile();
		File file = new File(context.getFilesDir(), "userProfile.xml");
		Log.d(TAG, "xml__ read:" + file.getAbsolutePath()  + " " + file.getName());
		if(file.exists()){
			ret = (UserProfile) getObject(file.toURI());
		}
		return ret;
	}

	/**
	 * Returns true only when the reply begins with success. A fetch that throws leaves s null,
	 * which counts as failure.
	 */
	public boolean updateGcmId(Context context, UserProfile userProfile){
		boolean ret = true;
		
		String url = String.format("%suser/wsUpdatePnId?id=%s&pwd=%s&device=android&pnId=%s", 
				context.getString(R.string.app_order_url), 
				userProfile.getId(), 
				Utilities.encode(userProfile.getPassWord()),
				Utilities.encode(userProfile.getGcmRegId())
				);
		
		String s = null;
		try{
			s = Utilities.readUrl(url);
		}catch(Exception ex){
			
		}
		
		if(s==null || !s.startsWith("success")){
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Returns null on success and a fixed message when no reply arrived. Otherwise it returns the
	 * reply itself, so "failed: bad pwd" comes back unchanged after being logged.
	 */
	public String updateUser(String id, String pwd, Context context, UserProfile userProfile){
		String ret = null;
		
		String url = String.format("%suser/wsUpdate?id=%s&pwd=%s&name=%s&email=%s&phone=%s", 
				context.getString(R.string.app_order_url), 
				id, 
				Utilities.encode(pwd),
				Utilities.encode(userProfile.getName()),
				Utilities.encode(userProfile.getEmail()),
				Utilities.encode(userProfile.getPhone())
				);
		
		String s = null;
		try{
			s = Utilities.readUrl(url);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// any response other than success is handed back to the caller
		ret = s;
		if(s == null){
			ret = "Sever unresponsive";
		}else if( s.startsWith("failed:")){
			Log.e(TAG, "response:" + s);
		}else if( s.startsWith("success")){
			ret = null;
		}
		
		return ret;
	}	
}
