/*
 * Abstract source of localized message texts by key and locale, with a replaceable static instance
 * that defaults to MessageContextImpl; ExtFacesContextImpl routes all its message lookups through
 * getInstance.
 */
package org.evmevik.extfaces.context;

import java.util.Locale;

import org.evmevik.extfaces.context.impl.MessageContextImpl;

public abstract class MessageContext {

	abstract public String getMessage(Locale locale, String key);

	abstract public String getMessage(Locale locale, String key, Object... arguments);

	private static MessageContext _messageContext = new MessageContextImpl();

	public static MessageContext getInstance() {
		return _messageContext;
	}

	public static void setInstance(MessageContext messageContext) {
		MessageContext._messageContext = messageContext;
	}

}
