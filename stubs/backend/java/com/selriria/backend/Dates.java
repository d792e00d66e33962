// Part of the backend stand-in (see Backend): the date formats the app reads and writes.
package com.selriria.backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dates {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final Pattern RELATIVE = Pattern.compile("today\\s*([+-]\\s*\\d+)?\\s*(\\d{1,2}):(\\d{2})");

	private Dates() {
	}

	private static SimpleDateFormat format(String pattern, TimeZone tz) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
		sdf.setTimeZone(tz);
		return sdf;
	}

	// Utilities.SDF: UTC text, yyyy-MM-dd HH:mm:ss (task dates, date details)
	static String sdf(Date d) {
		return d == null ? null : format("yyyy-MM-dd HH:mm:ss", UTC).format(d);
	}

	static Date parseSdf(String s) {
		if (s == null) {
			return null;
		}
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String p : patterns) {
			try {
				return format(p, UTC).parse(s.trim());
			} catch (ParseException e) {
				// try the next one
			}
		}
		return null;
	}

	// Report.dateCreated, read by the app as yyyy-MM-dd hh:mm:ss.S in the device's zone
	static String created(Date d) {
		return format("yyyy-MM-dd HH:mm:ss.S", TimeZone.getDefault()).format(d);
	}

	// CalendarDay asks for a day as M/d/yy in the device's zone
	static String mdyy(Date d) {
		return format("M/d/yy", TimeZone.getDefault()).format(d);
	}

	static String iso(Date d) {
		return format("yyyy-MM-dd'T'HH:mm:ss'Z'", UTC).format(d);
	}

	static String twitter(Date d) {
		return format("EEE MMM dd HH:mm:ss Z yyyy", UTC).format(d);
	}

	static String rfc822(Date d) {
		return format("EEE, dd MMM yyyy HH:mm:ss Z", UTC).format(d);
	}

	// Seed dates: "today", "today+3 10:00", "today-2 08:40" (local time), or an SDF text.
	static Date seed(String s) {
		if (s == null) {
			return null;
		}
		Matcher m = RELATIVE.matcher(s.trim());
		if (m.matches()) {
			Calendar c = Calendar.getInstance();
			if (m.group(1) != null) {
				c.add(Calendar.DATE, Integer.parseInt(m.group(1).replaceAll("\\s", "").replace("+", "")));
			}
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
			c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTime();
		}
		return parseSdf(s);
	}
}
