/*
 * Reverse-geocodes a latitude and longitude through a remote web service and maps the ResultSet
 * reply element to a YahooAddress object.
 */
package com.selriria.library.xml;

import android.util.Log;

import com.selriria.library.domain.YahooAddress;

public class YahooAddressParser extends Parser {
	
	private static final String TAG = GeonamesParser.class.toString();

	public YahooAddressParser(){
		super(new String[]{"Result"}, new String[][]{                
                {"ResultSet", "yahooAddress"}
        });		
		elementToClass.put("ResultSet", YahooAddress.class);
	}
	
	/**
	 * lat and lon go into the query unencoded and as given. Returns null when the fetch or cast
	 * throws, after logging the error.
	 */
	public YahooAddress getAddress(String lat, String lon){
		// reverse geocodes the given coordinates
		String url = String.format("http://gws2.maps.yahoo.com/findlocation?q=%s,%s&gflags=R&appid=YOUR_YAHOO_APP_ID",  
				lat,
				lon
				);
		
		
		YahooAddress ret = null;
		try{
			ret = (YahooAddress) getObjectFromUrl(url);
			
			if(ret!=null){
				Log.d(TAG, ret.toString());
			}
		}catch(Exception ex){
			Log.e(TAG, ex.toString());
		}
		return ret;
	}
}
