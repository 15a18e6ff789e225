/*
 * Copies the preferences once, at construction, from the current JSF request, which must be a
 * PortletRequest; later changes to the preferences are not reflected.
 */
package org.evmevik.portletfaces.bean.model;

import java.util.HashMap;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.portlet.PortletRequest;

/**
 * The current portlet's preferences, each name to its first value.
 */
public class PortletPreferenceMap extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public PortletPreferenceMap() {
		PortletRequest portletRequest = (PortletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();

		for (Map.Entry<String, String[]> preference : portletRequest.getPreferences().getMap().entrySet()) {
			String[] values = preference.getValue();
			// A null or empty value array maps the name to null; ["3", "4"] maps to "3".
			put(preference.getKey(), (values == null || values.length == 0) ? null : values[0]);
		}
	}
}
