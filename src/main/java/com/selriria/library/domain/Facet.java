package com.selriria.library.domain;

/**
 * A search facet
 */
public class Facet {
	private String name;
	private String value;
	/**
	 * count is a Long, so it is null when unset.
	 */
	private Long count;
}
