/*
 * Unchecked exception wrapping a failed portal call with a message and its cause.
 */
package org.evmevik.portletfaces;

public class PortletRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PortletRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
