/*
 * Factory that wraps the portlet context, request and response in this package's
 * ExternalContextImpl, so multipart action parameters are visible, and builds a Sun portlet
 * FacesContextImpl around it.
 */
package org.evmevik.portletfaces.bridge.sun;

import com.sun.faces.portlet.FacesContextImpl;

import javax.faces.FacesException;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.Lifecycle;
import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

public class FacesContextFactoryImpl extends FacesContextFactory {

	@Override
	public FacesContext getFacesContext(Object context, Object request, Object response, Lifecycle lifecycle) throws FacesException {

		// Any null argument throws NullPointerException. Non-null arguments of the wrong types
		// fail with ClassCastException at the casts below.
		if ((context == null) || (request == null) || (response == null) || (lifecycle == null)) {
			throw new NullPointerException();
		} else {
			ExternalContext econtext = new ExternalContextImpl((PortletContext) context, (PortletRequest) request, (PortletResponse) response);
			return (new FacesContextImpl(econtext, lifecycle));
		}
	}
}
