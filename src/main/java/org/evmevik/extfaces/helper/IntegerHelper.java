/*
 * Parses a decimal int; null, non-numeric or out-of-range text gives the default.
 */
package org.evmevik.extfaces.helper;

public class IntegerHelper {

	public static int toInteger(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
