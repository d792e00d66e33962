/*
 * Holds one user's app preferences (reverse-geocoder choice, home screen, map type, staying logged
 * in, accepted policy versions, report type, scope and a rotation per orientation) and writes them
 * as a flat settings XML document. The integer constants are indexes into the label arrays beside
 * them, so each stored Integer picks a label by its position. getGoogleMapType turns the stored
 * map index into the Google Maps type id, and fileName builds a per-user name for the XML.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class UserSettings implements ToXml {

	/**
	 * Indexes into REVERSE_GEOCODER: index 0 is the auto entry, and 1 to 3 name concrete
	 * providers.
	 */
	public static final int REV_GEO_AUTO = 0;
	public static final int REV_GEO_GOOGLE = 1;
	public static final int REV_GEO_YAHOO = 2 ;
	public static final int REV_GEO_GEO_NAMES = 3;
	public static final String [] REVERSE_GEOCODER = {"auto", "Google", "Yahoo", "GeoNames"};
	
	public static final int HOME_SCREEN_MENU_BUTTONS = 0;
	public static final int HOME_SCREEN_LIST_VIEW = 1;
	public static final int HOME_SCREEN_MAP_VIEW = 2;
	public static final int HOME_SCREEN_NEW_VIEW = 3;
	public static final String [] HOME_SCREEN = {"Menu Buttons", "List View", "Map View"};
	
	public static final String [] MAP_TYPES = {"Normal", "Hybrid", "Satellite", "Terrain"};
	/**
	 * Kept in the same order as MAP_TYPES, so one index selects both the label and the Google Maps
	 * constant.
	 */
	public static final int [] MAP_TYPE_IDS = {
                                  com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL, 
	                              com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID, 
	                              com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE, 
	                              com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN};
	
	
	
	private Integer reverseGeocoder = REV_GEO_AUTO;
	/**
	 * Starts at the first concrete provider, and nextRevGeoCoder only ever moves it among indexes
	 * 1 to 3.
	 */
	private Integer autoReverseGeocoder = REV_GEO_GOOGLE;
	
	/**
	 * null=auto, 0=menu buttons, 1 = list of orders, 2 = map view
	 */
	private Integer homeScreen = null;

	private boolean stayLoggedIn = true;
	private String privacyPolicyVersion;
	private String termsConditionsVersion;
	private String userId;
	private String reportTypeId;
	private Integer scope = null;
	/**
	 * Rotation offsets in degrees, one per device orientation. getRotate reads them and
	 * modifyRotate changes them.
	 */
	private Integer rotate_0 = 0;
	private Integer rotate_90 = 0;
	private Integer rotate_180 = 0;
	private Integer rotate_270 = 0;
	private Integer mapType = 0;
	
	public void nextRevGeoCoder()
	{
		// Reduces to value % 3 + 1, a ring over 1..3 that skips auto: 1 becomes 2, 2 becomes 3,
		// and 3 becomes 0 + 1 = 1. The field must be non-null because it is unboxed here.
		autoReverseGeocoder = (autoReverseGeocoder - 1 + 1) % (REVERSE_GEOCODER.length - 1) + 1;
	}

	public UserSettings() {
		super();
	}

	public UserSettings(String userId) {
		this.userId  = userId;
	}

	public Integer getReverseGeocoder() {
		return reverseGeocoder;
	}

	public void setReverseGeocoder(Integer reverseGeocoder) {
		this.reverseGeocoder = reverseGeocoder;
	}

	public boolean isStayLoggedIn() {
		return stayLoggedIn;
	}

	public void setStayLoggedIn(boolean stayLoggedIn) {
		this.stayLoggedIn = stayLoggedIn;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPrivacyPolicyVersion() {
		return privacyPolicyVersion;
	}

	public void setPrivacyPolicyVersion(String privacyPolicyVersion) {
		this.privacyPolicyVersion = privacyPolicyVersion;
	}


	public String getTermsConditionsVersion() {
		return termsConditionsVersion;
	}

	public void setTermsConditionsVersion(String termsConditionsVersion) {
		this.termsConditionsVersion = termsConditionsVersion;
	}


	public String getReportTypeId() {
		return reportTypeId;
	}


	public void setReportTypeId(String reportTypeId) {
		this.reportTypeId = reportTypeId;
	}


	public Integer getScope() {
		return scope;
	}


	public void setScope(Integer scope) {
		this.scope = scope;
	}


	public Integer getAutoReverseGeocoder() {
		return autoReverseGeocoder;
	}


	public void setAutoReverseGeocoder(Integer autoReverseGeocoder) {
		this.autoReverseGeocoder = autoReverseGeocoder;
	}

	public Integer getMapType() {
		return mapType;
	}
	
	public void setMapType(Integer mapType) {
		this.mapType = mapType;
	}
	
	public Integer getGoogleMapType()
	{
		// mapType must lie in 0..3; for example, 1 returns MAP_TYPE_HYBRID.
		return MAP_TYPE_IDS[mapType];
	}


	public Integer getRotate(int orientation)
	{
		// Stays null for any orientation other than 0, 90, 180 or 270.
		Integer ret = null;
		
		switch (orientation)
		{
		case 0:
			ret = rotate_0;
			break;
		case 90:
			ret = rotate_90;
			break;
		case 180:
			ret = rotate_180;
			break;
		case 270:
			ret = rotate_270;
			break;
		}
		
		return ret;
	}
	
	public void modifyRotate(int orientation, Integer inc)
	{
		switch (orientation)
		{
		case 0:
			// Wraps the sum at 360, so 270 + 180 gives 90. Other orientations are ignored. A
			// negative increment can leave a negative value because Java's % keeps the sign: 0 +
			// -90 gives -90.
			rotate_0 = (rotate_0 + inc) % 360;
			break;
		case 90:
			rotate_90 = (rotate_90 + inc) % 360;
			break;
		case 180:
			rotate_180 = (rotate_180 + inc) % 360;
			break;
		case 270:
			rotate_270 = (rotate_270 + inc) % 360;
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.selriria.library.domain.ToXml#fileName()
	 */
	public String fileName()
	{
		// For userId "42" this gives settings.42.xml; a null userId is formatted as the text null.
		return String.format("settings.%s.xml", userId);
	}


	/* (non-Javadoc)
	 * @see com.selriria.library.domain.ToXml#toXML()
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();


		// Emits every field as a child of one settings element, in a fixed order, each built by
		// Utilities.makeElement.
		sb.append("<settings>");
		Utilities.makeElement(sb, "userId", userId);
		Utilities.makeElement(sb, "reverseGeocoder", reverseGeocoder);
		Utilities.makeElement(sb, "autoReverseGeocoder", autoReverseGeocoder);
		Utilities.makeElement(sb, "mapType", mapType);
		Utilities.makeElement(sb, "stayLoggedIn", stayLoggedIn);
		Utilities.makeElement(sb, "privacyPolicyVersion", privacyPolicyVersion);
		Utilities.makeElement(sb, "termsConditionsVersion", termsConditionsVersion);
		Utilities.makeElement(sb, "reportTypeId", reportTypeId);
		Utilities.makeElement(sb, "scope", scope);
		Utilities.makeElement(sb, "rotate_0", rotate_0);
		Utilities.makeElement(sb, "rotate_90", rotate_90);
		Utilities.makeElement(sb, "rotate_180", rotate_180);
		Utilities.makeElement(sb, "rotate_270", rotate_270);
		Utilities.makeElement(sb, "homeScreen", homeScreen);
		sb.append("</settings>");

		return sb.toString();
	}

	public Integer getHomeScreen() {
		return homeScreen;
	}

	public void setHomeScreen(Integer homeScreen) {
		this.homeScreen = homeScreen;
	}

}
