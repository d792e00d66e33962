package com.selriria.library.utility;

import java.util.GregorianCalendar;

public class GregorianCalendarPlus extends GregorianCalendar {
	private static final String TAG = GregorianCalendarPlus.class.toString();

	public GregorianCalendarPlus() {
		super();
	}

	public GregorianCalendarPlus(int year, int month, int day) {
		super(year, month, day);
	}

	/**
	 * @return the Julian day number of the date, so that the difference of two is the number of days between them
	 */
	public long getJulianDay() {
		// MONTH is 0-based, hence the +1. a is 1 for January and February, which count as months
		// 13 and 14 of the year before. For example, 1 January 2000 gives 2451545.
		int a = (14 - (get(MONTH) + 1)) / 12;
		long y = get(YEAR) + 4800 - a;
		int m = get(MONTH) + 1 + 12 * a - 3;
		return get(DAY_OF_MONTH) + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
	}
}
