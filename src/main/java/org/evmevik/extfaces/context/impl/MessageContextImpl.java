/*
 * Turns message keys into text for ExtFacesContextImpl; the form with arguments also formats the
 * text with MessageFormat in the requested locale, while the plain form returns it raw.
 */
package org.evmevik.extfaces.context.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

import org.evmevik.extfaces.context.MessageContext;

public class MessageContextImpl extends MessageContext {

	@Override
	public String getMessage(Locale locale, String key) {
		return getBundleText(locale, key);
	}

	@Override
	public String getMessage(Locale locale, String key, Object... arguments) {
		// The key itself becomes the pattern when no text is found, so placeholders in a missing
		// key still get filled. Example: "Trip {0} booked" with "Bergen" gives "Trip Bergen
		// booked".
		return new MessageFormat(getBundleText(locale, key), locale).format(arguments);
	}

	/**
	 * The text of the key in the JSF application's message bundle, or the key itself when there is
	 * no bundle or no such key. Private, so that subclasses overriding getMessage do not recurse.
	 */
	private String getBundleText(Locale locale, String key) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		String bundleName = facesContext.getApplication().getMessageBundle();

		if (bundleName != null) {
			try {
				return ResourceBundle.getBundle(bundleName, locale, Thread.currentThread().getContextClassLoader()).getString(key);
			} catch (MissingResourceException e) {
			}
		}

		return key;
	}
}
