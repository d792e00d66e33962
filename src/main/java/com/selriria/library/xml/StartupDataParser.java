/*
 * Handles account and startup calls to the app-order server: creating or looking up users,
 * registering pending users, fetching startup and sync data, sending location check-ins and
 * reading user descriptions, plus loading saved startup XML from app storage. Each call builds a
 * URL from the base address in string resources and fetches it with the inherited getData or
 * getObjectFromUrl. Text replies are then judged by a prefix or have tags stripped, while XML
 * replies are cast to a domain type. The constructor registers the element-to-class mapping that
 * the object-returning methods depend on. Most methods catch failures and return null instead of
 * throwing.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Constraint;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.PunchClockStatus;
import com.selriria.library.domain.PunchClockStatuses;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.ReportTypes;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.utility.Utilities;

import java.io.File;

public class StartupDataParser extends Parser{

	private static final String TAG = StartupDataParser.class.toString();
	public StartupDataParser(){
		super(new String[]{"reportTypeId"},new String[][]{
		    
		});
		// Each entry tells the base parser which domain class to build for an XML element name,
		// such as the startup root and its punch clock, report type, detail type and constraint
		// children.
		elementToClass.put("startup", StartupData.class);
		elementToClass.put("punchClockStatuses", PunchClockStatuses.class);
		elementToClass.put("punchClockStatus", PunchClockStatus.class);
		elementToClass.put("reportTypes", ReportTypes.class);
		elementToClass.put("reportType", ReportType.class);
		elementToClass.put("detailType", DetailType.class);
		elementToClass.put("constraint", Constraint.class);
	}

	/**
	 * Asks the server to create a user for this device and push id. A reply of "success:42,
	 * secret" is split on the comma, with spaces around it trimmed, into id 42 and password
	 * secret. Any other reply is logged and null is returned. A null reply, or one with fewer than
	 * two fields, throws inside the try and also gives null.
	 */
	public UserProfile createUnRegisteredUser(Context context, String gcmRegId){
	    UserProfile ret = null;
	    
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the phone-state permission, and this call sits outside the try, so its
        // failure reaches the caller.
        String deviceId = tm.getDeviceId();
        
        String url = String.format("%sapplication/xmlCreateUser?appId=%s&&udid=%s&type=android&pnId=%s", 
                context.getString(R.string.app_order_url), context.getString(R.string.app_id), deviceId, gcmRegId);
        Log.i(TAG, url);
        
        try{
            String s= getData(url);
            
            if(s.startsWith("success:")){
                
                String[] array = s.replace("success:", "").split("\\s*,\\s*");
                
                ret = new UserProfile();
                ret.setGcmRegId(gcmRegId);
                ret.setId(array[0]);
                ret.setPassWord(array[1]);
                
                
            }else{
                Log.e(TAG, s);
            }
        }catch(Exception ex){
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            ret = null;
        }   
        
        return ret;	    
	}

	/**
	 * Falls back to user id -1 when no startup data is given. A reply of "user:abc" gives abc, and
	 * any other reply is logged and gives null. Here udid carries an android: prefix, which the
	 * create-user request lacks.
	 */
	@Deprecated
	public String getUnRegisteredUserFromServer(Context context, StartupData startupData, String gcmRegId){
	    String ret = null;
	    String userId = "-1";
	    if(startupData!=null){
	        userId = startupData.getUser();
	    }
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		
		String url = String.format("%sapplication/xmlUnRegisteredUser?appId=%s&userId=%s&udid=android:%s&type=android&pnId=%s",  
				context.getString(R.string.app_order_url), 
				context.getString(R.string.app_id),
				userId,
				deviceId,
				gcmRegId
		);
		Log.i(TAG, url);
		
		try{
		    String s= getData(url);
			
			if(s.startsWith("user:")){
				ret = s.replace("user:", "");
			}else{
				Log.e(TAG, s);
			}
		}catch(Exception ex){
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
            ret = null;
		}		
		
		
		return ret;
	}
	
	
	/**
	 * Sends app version, app id, user id and the android:-prefixed device id, then casts the
	 * mapped root to StartupData. There is no catch here, so any exception from the fetch or the
	 * cast reaches the caller.
	 */
	public StartupData getUserStartupDataFromServer(Context context, String userId){

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		
		String url = String.format("%sapplication/xmlUserStartup?appVersion=%s&appId=%s&userId=%s&udid=android:%s&type=android",  
				context.getString(R.string.app_order_url), 
				context.getString(R.string.app_version), 
				context.getString(R.string.app_id),
				userId,
				deviceId
		);
		
		Log.i(TAG, url);
		return (StartupData) getObjectFromUrl(url);		
	}
	
	
    /**
     * Same request shape as the startup call but aimed at the sync endpoint, without logging the
     * URL; the reply is also mapped into StartupData.
     */
    public StartupData getUserSyncDataFromServer(Context context, String userId){

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        
        String url = String.format("%sapplication/xmlUserSync?appVersion=%s&appId=%s&userId=%s&udid=android:%s&type=android",  
                context.getString(R.string.app_order_url), 
                context.getString(R.string.app_version), 
                context.getString(R.string.app_id),
                userId,
                deviceId
        );
        
        return (StartupData) getObjectFromUrl(url);     
    }	
	
	
	
	
	
	/**
	 * Reads a saved startup file from the app's private files directory. It returns null both when
	 * the file is absent and when parsing throws, so callers cannot tell these cases apart.
	 */
	public StartupData getStartupDataFromDisk(Context context, String filename){
		StartupData sd = null;
		
		File sdfile = new File(context.getFilesDir(), filename);
		Log.d(TAG, sdfile.getAbsolutePath());
		if(!sdfile.exists()){
			Log.i(TAG, filename + " not found.");
			sd = null;
		}else{
			try{
				sd = (StartupData) getObject(sdfile.toURI());			
			}catch(Exception ex){
				Log.e(TAG, ex.toString());
			}			
		}
		return sd;
	}
	
	
	
	/**
	 * Asks the application object first and calls the server only when that lookup returns null.
	 * The server reply has its userid tags stripped, so <userid>17</userid> gives 17. A reply
	 * without those tags comes back unchanged, and a fetch that throws gives null.
	 */
	public String getUserId(Context context, String username, String password){
		String ret = null;
		
		AppOrderApplication apl = (AppOrderApplication) context.getApplicationContext();
		
		ret = apl.findUser(username, password);
		if(ret!=null){
			Log.i(TAG, "found user startup data");
		}else{
			Log.i(TAG, "hitting server for a user id");
			String url = String.format("%sapplication/getUserId?username=%s&password=%s",  
					context.getString(R.string.app_order_url), 
					Utilities.encode(username),
					Utilities.encode(password)
					);
			
			String s = null;
			try{
				s = getData(url);
			}catch(Exception ex){
				ex.printStackTrace();
				return ret;
			}
			
			Log.i(TAG, "Server says: [" + s + "]");
			s = s.replace("<userid>", "");
			s = s.replace("</userid>", "");
			ret = s;	
		}
		
		
		
		return ret;
	}

	/**
	 * Sends the location's latitude, longitude and accuracy as decimal strings; the reply and any
	 * fetch error are only logged. location must be non-null because its getters run before the
	 * try.
	 */
	public void checkin(Context context, String userId, Location location){
	    String url = String.format("%suserLocation/checkin?userId=%s&lat=%s&lon=%s&acc=%s",  
                context.getString(R.string.app_order_url), 
                userId,
                "" + location.getLatitude(),
                "" + location.getLongitude(),
                "" + location.getAccuracy()               
                );	    
        try{
            String s= getData(url);
            Log.i(TAG, s);
        }catch(Exception ex){
            Log.e(TAG, ex.toString());
        }       
        	   
	}
	
	/**
	 * endPoint is appended directly to the base URL, so it must carry its own path and query.
	 * Returns the raw reply, or null if the fetch throws.
	 */
	public String send(Context context, String endPoint){
        String ret = null;
        
        String url = String.format("%s%s", context.getString(R.string.app_order_url), endPoint);
        Log.i(TAG, url);
        
        try{
            ret = getData(url);    
        }catch(Exception ex){
            //do nothing!
        }
        return ret;	    
	}
	
	/**
	 * Sends positional parameters p1 to p10: code, then username, password, real name and email,
	 * then user type and role from resources, then app id, phone, and the active flag as true or
	 * false. code, app id and phone are sent unencoded. Returns the raw reply, or null on failure.
	 */
	public String register2(Context context, String code, String username, String password, String realName, String email, String phone, boolean active){

		String ret = null;
		
		
		String appId = context.getString(R.string.user_app_id);
		
		String url = String.format("%spendingUser/register2?p1=%s&p2=%s&p3=%s&p4=%s&p5=%s&p6=%s&p7=%s&p8=%s&p9=%s&p10=%s",  
				context.getString(R.string.app_order_url), 
				code,
				Utilities.encode(username),
				Utilities.encode(password),
				Utilities.encode(realName),
				Utilities.encode(email),
				Utilities.encode(context.getString(R.string.user_type)),
				Utilities.encode(context.getString(R.string.user_role)),
				appId,
				phone,
				active ? "true" : "false"
				);		

		try{
			ret = getData(url);	
		}catch(Exception ex){
			//do nothing!
		}
		return ret;
	}
	
	
	/**
	 * Sends p1 to p7: user app id, encoded full name, number, prefixed username, encoded password,
	 * device id and clone app id. With prefix abc and username bob, p4 becomes abc:bob.
	 */
	public String register(Context context, String fullName, String number, String username, String password, String code){
		
		String ret = null;
		
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    String deviceId = tm.getDeviceId();
	    String prefix = context.getString(R.string.username_prefix);
	    String userAppId = context.getString(R.string.user_app_id);
	    String cloneAppId = context.getString(R.string.clone_app_id);
	    
	    
		String url = String.format("%spendingUser/register?p1=%s&p2=%s&p3=%s&p4=%s&p5=%s&p6=%s&p7=%s",  
				context.getString(R.string.app_order_url), 
				userAppId,
				Utilities.encode(fullName),
				number,
				prefix + ":" + Utilities.encode(username),
				Utilities.encode(password),
				deviceId,
				cloneAppId
				);		
		
		// code is optional and is appended unencoded only when it is non-null.
		if(code!=null){
			url += "&code=" + code;
		}

		try{
			ret = getData(url);	
		}catch(Exception ex){
			//do nothing!
		}		
		return ret;
	}	
	
	/**
	 * Returns the reply with its userDescription tags removed, or null if the fetch throws.
	 */
	public String getUserDescription(Context context, String id){
		String url = String.format("%sapplication/getUserDescription?id=%s", context.getString(R.string.app_order_url), id);
		Log.i(TAG, url);	
			
		String res=null;
		
		try{
			res = getData(url);
		}catch(Exception ex){
			return res;
		}		
		res = res.replace("<userDescription>", "");
		res = res.replace("</userDescription>", "");
		
		return res;
	}	
}
