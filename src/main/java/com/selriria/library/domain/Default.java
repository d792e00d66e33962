package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

/**
 * When its option is selected, the detail type with id field gets value
 */
public class Default {
	private String field;
	private String value;

	public String getField() {
		return field;
	}

	public String getValue() {
		return value;
	}

	/**
	 * field holds the target detail type's id; the value is written by makeCdataElement.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<default>");
		Utilities.makeElement(sb, "field", field);
		Utilities.makeCdataElement(sb, "value", value);
		sb.append("</default>");
		return sb.toString();
	}
}
