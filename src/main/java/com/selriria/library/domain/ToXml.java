/*
 * Contract for objects that serialize to XML and name their file.
 */
package com.selriria.library.domain;

public interface ToXml {
	public String toXML();
	public String fileName();
}
