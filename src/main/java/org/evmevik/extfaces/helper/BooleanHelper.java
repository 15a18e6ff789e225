/*
 * Reads "true" or "false" in any letter case; null and any other text give the default.
 */
package org.evmevik.extfaces.helper;

public class BooleanHelper {

	public static boolean toBoolean(String value, boolean defaultValue) {
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return defaultValue;
	}
}
