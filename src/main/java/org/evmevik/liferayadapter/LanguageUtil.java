/*
 * Static pass-through to the portal's language lookup, fetching a company's text for a key and
 * locale, or formatting it with the arguments array as given.
 */
package org.evmevik.liferayadapter;

import java.util.Locale;

public class LanguageUtil {

	public static String get(long companyId, Locale locale, String key) {
		return com.liferay.portal.kernel.language.LanguageUtil.get(companyId, locale, key);
	}

	public static String format(long companyId, Locale locale, String key, Object[] arguments) {
		return com.liferay.portal.kernel.language.LanguageUtil.format(companyId, locale, key, arguments);
	}
}
