/*
 * Parses a decimal short; null, non-numeric or out-of-range text such as "40000" gives the
 * default.
 */
package org.evmevik.extfaces.helper;

public class ShortHelper {

	public static short toShort(String value, short defaultValue) {
		try {
			return Short.parseShort(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
