/*
 * Holds a fixed, named place with an address, a side and coordinates kept as strings. Callers must
 * parse the coordinates themselves.
 */
package com.selriria.library.domain;

/**
 * A fixed, named place shown on the report map
 */
public class SpecialMapLocation {
	private String name;
	private String address;
	private String latitude;
	private String longitude;
	private String side;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getSide() {
		return side;
	}
}
