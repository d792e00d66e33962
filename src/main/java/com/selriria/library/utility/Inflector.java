/*
 * A single lazily created instance whose pluralize method applies a few suffix rules in a fixed
 * order.
 */
package com.selriria.library.utility;

/**
 * English plurals of report type names, for map labels such as "3 Potholes".
 */
public class Inflector {
	private static final String TAG = Inflector.class.toString();
	private static Inflector instance;

	public static Inflector getInstance() {
		if (instance == null) {
			instance = new Inflector();
		}
		return instance;
	}

	public String pluralize(String word) {
		if (word == null || word.length() == 0) {
			return word;
		}
		String lower = word.toLowerCase();
		// Endings are tested on the lowercased word, first matching rule wins: "Salesperson" gives
		// "Salespeople", "Family" gives "Families", "Bus" gives "Buses", and "Day" falls through
		// to "Days".
		if (lower.endsWith("person")) {
			return word.substring(0, word.length() - 4) + "ople";
		} else if (lower.endsWith("child")) {
			return word + "ren";
		} else if (lower.matches(".*[^aeiou]y")) {
			return word.substring(0, word.length() - 1) + "ies";
		} else if (lower.matches(".*(s|x|z|ch|sh)")) {
			return word + "es";
		}
		return word + "s";
	}
}
