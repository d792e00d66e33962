package com.selriria.library.xml;

import com.selriria.library.domain.Address;

/**
 * Parse an address written by Address.toXML()
 */
public class AddressParser extends Parser {
	private static final String TAG = AddressParser.class.toString();

	public AddressParser() {
		// Only the root is mapped; its attributes and child elements fill the Address fields of
		// the same name.
		elementToClass.put("address", Address.class);
	}

	/**
	 * @param xml - <address>...</address>
	 * @return The address, or null if the xml can't be read
	 */
	public Address getAddress(String xml) {
		return (Address) getObject(xml);
	}
}
