/*
 * Holds a street address and its latitude and longitude, all as strings. The static factory builds
 * one from either an "<address>" XML document, via AddressParser, or a comma-separated
 * "lat,lng[,street]" text, and toXML writes it back as XML. The setters, getters and toXML run
 * street number and name through removeUnprintableCharacters, so any character other than an ASCII
 * letter, digit, '&' or space becomes a space. getLatLng turns the string coordinates into a map
 * LatLng and falls back to fixed coordinates when they don't parse.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.AddressParser;
import com.google.android.gms.maps.model.LatLng;

public class Address {
    private static final String TAG = Address.class.toString();
    /**
     * Every field starts as an empty string rather than null, so blank() and toXML see "" for
     * fields that were never set.
     */
    private String streetNumber = "";
    private String streetName = "";
    private String city = "";
    private String state = "";
    private String zipCode = "";
    private String latitude = "";
    private String longitude = "";
    private String copyFrom = "";

    public String getStreetNumber() {
        // Cleans the value again on read and stores the result, so the field holds the cleaned
        // form even if it was filled without going through the setter.
        streetNumber = removeUnprintableCharacters(streetNumber);
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = removeUnprintableCharacters(streetNumber);
    }

    public String getStreetName() {
        streetName = removeUnprintableCharacters(streetName);
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = removeUnprintableCharacters(streetName);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(String copyFrom) {
        this.copyFrom = copyFrom;
    }


    /**
     * A null input gives an empty Address. Only text that starts exactly with "<address>", with no
     * leading whitespace or declaration, goes to the parser, and a null parse result is replaced
     * by an empty Address. Any other text is split on commas: "36.1,-115.2,123 Main St" gives
     * latitude "36.1", longitude "-115.2", number "123" and name "Main St", while "36.1" alone
     * returns an empty Address. The coordinates are not trimmed, and anything after a third comma
     * is ignored.
     */
    public static Address factory(String xml) {
        Address ret = new Address();
        if (xml == null) return ret;
        if (xml.startsWith("<address>")) {
            AddressParser parser = new AddressParser();
            ret = parser.getAddress(xml);
            if (ret == null) ret = new Address();
        } else {
            // plain "latitude,longitude[,street]" form
            String[] array = xml.split("\\,");
            if (array.length < 2) return ret;
            ret.latitude = array[0];
            ret.longitude = array[1];
            if (array.length > 2) {
                ret.setStreet(array[2].trim());
            }
        }
        return ret;
    }

    /**
     * The first whitespace-separated token becomes the street number and the trimmed rest becomes
     * the name. A single-token street such as "Broadway" leaves both fields unchanged.
     */
    public void setStreet(String street) {
        String[] parts = street.split("\\s+");
        if (parts.length > 1) {
            setStreetNumber(parts[0]);
            setStreetName(street.substring(parts[0].length()).trim());
        }
    }

    /**
     * Non-matching characters become spaces instead of being removed, so "12-B" becomes "12 B". A
     * null input is returned as null.
     */
    public static String removeUnprintableCharacters(String s) {
        if (s != null) {
            s = s.replaceAll("[^A-Za-z0-9& ]", " ");
        }
        return s;
    }

    /**
     * Only the first five fields go through Utilities.makeElement. Latitude, longitude and
     * copyFrom are written with String.format exactly as stored.
     */
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        streetName = removeUnprintableCharacters(streetName);
        streetNumber = removeUnprintableCharacters(streetNumber);
        sb.append("<address>");
        Utilities.makeElement(sb, "streetNumber", streetNumber);
        Utilities.makeElement(sb, "streetName", streetName);
        Utilities.makeElement(sb, "city", city);
        Utilities.makeElement(sb, "state", state);
        Utilities.makeElement(sb, "zipCode", zipCode);
        sb.append(String.format("<latitude>%s</latitude>", latitude));
        sb.append(String.format("<longitude>%s</longitude>", longitude));
        sb.append(String.format("<copyFrom>%s</copyFrom>", copyFrom));
        sb.append("</address>");
        return sb.toString();
    }

    /**
     * True when street number, street name, city and zip code are all empty. State, coordinates
     * and copyFrom are not checked, so an address holding only coordinates counts as blank.
     */
    public boolean blank() {
        boolean ret = true;
        if (!streetNumber.equals("")) ret = false;
        else if (!streetName.equals("")) ret = false;
        else if (!city.equals("")) ret = false;
        else if (!zipCode.equals("")) ret = false;
        return ret;
    }

    @Override
    public String toString() {
        // Returns null for a blank address, otherwise for example "12 Oak, Town, ST 00000". The
        // trim only removes outer spaces, so empty middle fields still leave ", ," gaps.
        return blank() ? null : String.format("%s %s, %s, %s %s", getStreetNumber(), getStreetName(), getCity(), getState(), getZipCode()).trim();
    }

    /**
     * Both coordinates must parse. If either one fails, including on an empty string or null, both
     * are replaced by the fixed fallback pair, so a parsed latitude is never mixed with a default
     * longitude.
     */
    public LatLng getLatLng() {
        Double latitude;
        Double longitude;
        try {
            latitude = Double.parseDouble(getLatitude());
            longitude = Double.parseDouble(getLongitude());
        } catch (Exception e) {
            latitude = Double.parseDouble("36.1449856");
            longitude = Double.parseDouble("-115.13950060000002");
        }
        return new LatLng(latitude, longitude);
    }
}
