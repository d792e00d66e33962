/*
 * Plain holder for an address lookup result, with thirteen public string fields. toString joins
 * them with commas in their declared order, and a null field appears as "null".
 */
package com.selriria.library.domain;

public class GeonamesAddress {
    public String street;
    public String mtfcc;
    public String streetNumber;
    public String lat;
    public String lng;
    public String distance;
    public String postalcode;
    public String placename;
    public String adminName1;
    public String adminCode1;
    public String adminName2;
    public String adminCode2;
    public String countryCode;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(street).append(",");
        sb.append(mtfcc).append(",");
        sb.append(streetNumber).append(",");
        sb.append(lat).append(",");
        sb.append(lng).append(",");
        sb.append(distance).append(",");
        sb.append(postalcode).append(",");
        sb.append(placename).append(",");
        sb.append(adminName1).append(",");
        sb.append(adminCode1).append(",");
        sb.append(adminName2).append(",");
        sb.append(adminCode2).append(",");
        sb.append(countryCode);
        return sb.toString();
    }

}
