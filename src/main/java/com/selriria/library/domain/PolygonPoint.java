/*
 * Wraps a single polygon point stored as one public string.
 */
package com.selriria.library.domain;

public class PolygonPoint {
    public String polygonPoint;
}
