/*
 * Builds a portal service context for one call. Company, scope group, user, page, language and URL
 * paths come from the cloned display, permission choices come from request parameters, and the
 * model class name goes into the "className" attribute.
 */
package org.evmevik.liferayadapter;

import javax.portlet.PortletRequest;

import org.evmevik.extfaces.helper.BooleanHelper;

public class ServiceContext extends com.liferay.portal.service.ServiceContext {

	public ServiceContext(String className, ThemeDisplayClone themeDisplay, PortletRequest portletRequest) {
		setCompanyId(themeDisplay.getCompanyId());
		setScopeGroupId(themeDisplay.getScopeGroupId());
		setUserId(themeDisplay.getUserId());
		setPlid(themeDisplay.getPlid());
		setLanguageId(themeDisplay.getLanguageId());
		setPortalURL(themeDisplay.getPortalURL());
		setPathMain(themeDisplay.getPathMain());
		// The flags are true only for "true" in any case, and a missing or other value leaves them
		// false; absent permission lists stay null.
		setAddCommunityPermissions(BooleanHelper.toBoolean(portletRequest.getParameter("addCommunityPermissions"), false));
		setAddGuestPermissions(BooleanHelper.toBoolean(portletRequest.getParameter("addGuestPermissions"), false));
		setCommunityPermissions(portletRequest.getParameterValues("communityPermissions"));
		setGuestPermissions(portletRequest.getParameterValues("guestPermissions"));
		setAttribute("className", className);
	}
}
