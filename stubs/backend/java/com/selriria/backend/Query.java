// Part of the backend stand-in (see Backend): a lenient query-string reader. The app sends some values raw
// (ids with ':', "Name(asc)", "12/UUID:..."), writes "&&", and prints missing values as the text "null".
package com.selriria.backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

final class Query {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	Query(String raw) {
		add(raw);
	}

	void add(String raw) {
		if (raw == null) {
			return;
		}
		for (String part : raw.split("&")) {
			if (part.length() == 0) {
				continue;
			}
			int eq = part.indexOf('=');
			String key = decode(eq < 0 ? part : part.substring(0, eq));
			String value = eq < 0 ? "" : decode(part.substring(eq + 1));
			if (!values.containsKey(key)) {
				values.put(key, value);
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	// The value as sent (decoded), or null when absent.
	String raw(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return null;
	}

	// The value, or null when absent, blank or the text "null".
	String get(String name) {
		return Store.clean(raw(name));
	}

	int num(String name, int dflt) {
		String s = get(name);
		if (s != null) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				// keep the default
			}
		}
		return dflt;
	}
}
