/*
 * Extends the Sun portlet external context so that a multipart action request takes its parameters
 * from a MultiPartRequestParameterMap. That map is built on the first call and kept in a field,
 * and every other request uses the superclass map.
 */
package org.evmevik.portletfaces.bridge.sun;

import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

import org.apache.commons.fileupload.portlet.PortletFileUpload;

public class ExternalContextImpl extends com.sun.faces.portlet.ExternalContextImpl {

	private PortletRequest _request;
	private MultiPartRequestParameterMap _multiPartRequestParams;

	public ExternalContextImpl(PortletContext portletContext, PortletRequest request, PortletResponse response) {
		super(portletContext, request, response);
		_request = request;
	}

	@Override
	public Map getRequestParameterMap() {
		// The body is parsed once per request; later calls get the kept map.
		if (_multiPartRequestParams != null) {
			return _multiPartRequestParams;
		}
		// Render requests, other non-action requests and action requests without multipart content
		// all fall through to the superclass map.
		if (_request instanceof ActionRequest && PortletFileUpload.isMultipartContent((ActionRequest) _request)) {
			_multiPartRequestParams = new MultiPartRequestParameterMap((ActionRequest) _request);
			return _multiPartRequestParams;
		}
		return super.getRequestParameterMap();
	}
}
