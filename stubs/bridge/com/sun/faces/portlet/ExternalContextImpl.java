/*
 * Stand-in for the JSF portlet bridge's external context, which no registry serves. It hands the
 * work on to MyFaces' portlet external context. Not part of the library's jar.
 */
package com.sun.faces.portlet;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

import org.apache.myfaces.context.portlet.PortletExternalContextImpl;

public class ExternalContextImpl extends PortletExternalContextImpl {

	public ExternalContextImpl(PortletContext portletContext, PortletRequest request, PortletResponse response) {
		super(portletContext, request, response);
	}
}
