/*
 * Holds one geocoded place as public String fields, with no logic besides toString, which joins
 * the location and address parts into one comma-separated line.
 */
package com.selriria.library.domain;

public class YahooAddress {

	public String Error;
	public String ErrorMessage;
	public String Found;
	public String Locale;
	public String Quality;
	public String latitude;
	public String longitude;
	public String offsetlat;
	public String offsetlon;
	public String radius;
	public String name;
	public String line1;
	public String line2;
	public String line3;
	public String line4;
	public String house;
	public String street;
	public String xstreet;
	public String unittype;
	public String unit;
	public String postal;
	public String neighborhood;
	public String city;
	public String county;
	public String state;
	public String country;
	public String countrycode;
	public String statecode;
	public String countycode;
	public String uzip;
	public String hash;
	public String woeid;
	public String woetype;
	/**
	 * Distinct from Quality above, since Java field names are case-sensitive; toString reads this
	 * lowercase one.
	 */
	public String quality;

	public YahooAddress() {
		super();
	}

	public String toString()
	{
		// Joins 28 fields in a fixed order with 27 commas and no trailing comma. A null field
		// prints as the text null. Error, ErrorMessage, Found, Locale, Quality and hash are not
		// included.
		StringBuilder sb = new StringBuilder();

		sb.append(quality).append(",");
		sb.append(latitude).append(",");
		sb.append(longitude).append(",");
		sb.append(offsetlat).append(",");
		sb.append(offsetlon).append(",");
		sb.append(radius).append(",");
		sb.append(name).append(",");
		sb.append(line1).append(",");
		sb.append(line2).append(",");
		sb.append(line3).append(",");
		sb.append(line4).append(",");
		sb.append(house).append(",");
		sb.append(street).append(",");
		sb.append(xstreet).append(",");
		sb.append(unittype).append(",");
		sb.append(unit).append(",");
		sb.append(postal).append(",");
		sb.append(neighborhood).append(",");
		sb.append(city).append(",");
		sb.append(county).append(",");
		sb.append(state).append(",");
		sb.append(country).append(",");
		sb.append(countrycode).append(",");
		sb.append(statecode).append(",");
		sb.append(countycode).append(",");
		sb.append(woeid).append(",");
		sb.append(woetype).append(",");
		sb.append(uzip);

		return sb.toString();
	}

}
