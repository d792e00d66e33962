/*
 * Checks that a Coordinates detail accepts a value only when it is two comma-separated numbers,
 * with getValue(null) as the test.
 */
package com.selriria.library.detail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selriria.library.domain.DetailType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesTest {

	@Test
	public void onlyTwoNumbersAreCoordinates() {
		Coordinates c = new Coordinates(new DetailType("GPS position"));
		// Signs, scientific notation and a bare zero all count as numbers.
		for (String value : new String[] { "45.5349,-122.6503", "-33.9,151.2", "1.0E-5,0" }) {
			c.setValue(value);
			assertTrue(value, c.getValue(null));
		}
		// Null, empty, one number, three numbers, words and a semicolon separator are each
		// rejected.
		for (String value : new String[] { null, "", "45.5349", "45.5349,-122.6503,12", "north,west", "45.5349;-122.6503" }) {
			c.setValue(value);
			assertFalse(value, c.getValue(null));
		}
	}
}
