/*
 * Holds one type and value pair of a detail type. toXML writes it as a constraint element, with
 * the type as plain text and the value in CDATA.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

/**
 * A setting of a detail type, e.g. minChars=3
 */
public class Constraint {
	private String type;
	private String value;

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<constraint>");
		Utilities.makeElement(sb, "type", type);
		Utilities.makeCdataElement(sb, "value", value);
		sb.append("</constraint>");
		return sb.toString();
	}
}
