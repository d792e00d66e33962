/*
 * Describes one punch-clock status: its id, name, colour and whether it counts as on the clock. It
 * exposes its id through HasId and writes itself as a punchClockStatus element in which only the
 * name is in CDATA.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class PunchClockStatus implements HasId {
	private String id;
	private String name;
	private String color;
	private String onTheClock;

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return Hex colour without '#'
	 */
	public String getColor() {
		return color;
	}

	/**
	 * @return "true" or "false" (the callers compare it with those strings)
	 */
	public String getOnTheClock() {
		return onTheClock;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<punchClockStatus>");
		Utilities.makeElement(sb, "id", id);
		Utilities.makeCdataElement(sb, "name", name);
		Utilities.makeElement(sb, "color", color);
		Utilities.makeElement(sb, "onTheClock", onTheClock);
		sb.append("</punchClockStatus>");
		return sb.toString();
	}

	@Override
	public String toString() {
		// The name is returned, so list widgets that call toString show the status name.
		return name;
	}
}
