/*
 * Resolves localized messages by asking LanguageUtil for a company-specific translation first, and
 * falls back to the inherited lookup when that yields null or just the key itself. The overloads
 * without a company id read it from the current PortletFacesContext.
 */
package org.evmevik.portletfaces.context.impl;

import java.util.Locale;

import org.evmevik.extfaces.context.impl.MessageContextImpl;
import org.evmevik.liferayadapter.LanguageUtil;
import org.evmevik.portletfaces.context.PortletFacesContext;

public class LiferayMessageContextImpl extends MessageContextImpl {
	public String getMessage(long companyId, Locale locale, String key) {
		String value = LanguageUtil.get(companyId, locale, key);
		// A result equal to the key counts as not found: key "save" returning "save" falls through
		// to the superclass.
		if (value == null || value.equals(key)) {
			value = super.getMessage(locale, key);
		}

		return value;
	}

	public String getMessage(long companyId, Locale locale, String key, Object... arguments) {
		String value = LanguageUtil.format(companyId, locale, key, arguments);
		// The same fallback applies after formatting, and the superclass gets the same arguments.
		if (value == null || value.equals(key)) {
			value = super.getMessage(locale, key, arguments);
		}

		return value;
	}

	@Override
	public String getMessage(Locale locale, String key) {
		PortletFacesContext portletFacesContext = PortletFacesContext.getInstance();
		long companyId = portletFacesContext.getCompanyId();

		return getMessage(companyId, locale, key);
	}

	@Override
	public String getMessage(Locale locale, String key, Object... arguments) {
		PortletFacesContext portletFacesContext = PortletFacesContext.getInstance();
		long companyId = portletFacesContext.getCompanyId();

		return getMessage(companyId, locale, key, arguments);
	}
}
