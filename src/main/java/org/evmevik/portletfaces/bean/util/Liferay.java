/*
 * Reads the theme display and the rendered portlet from the JSF request map once, in the
 * constructor, keeping a copy of the display and wrapping its permission checker. Every getter
 * then answers from those fields, so an instance reflects only the request it was built in. The
 * lookups that reach the portal, the group user and portlet permission, wrap any failure in
 * PortletRuntimeException.
 */
package org.evmevik.portletfaces.bean.util;

import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.model.User;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.portal.service.permission.PortletPermissionUtil;
import com.liferay.portal.theme.ThemeDisplay;

import java.util.Map;

import javax.faces.context.FacesContext;

import org.evmevik.liferayadapter.PermissionCheckerWrapper;
import org.evmevik.liferayadapter.ServiceMap;
import org.evmevik.liferayadapter.ThemeDisplayClone;
import org.evmevik.portletfaces.PortletRuntimeException;

/**
 * The portal's values for the current request, read from the request attributes that the portal
 * sets.
 */
public class Liferay {

	/**
	 * Name of the request attribute that holds the rendered Portlet model.
	 */
	public static final String RENDER_PORTLET = "RENDER_PORTLET";

	private ThemeDisplayClone _themeDisplay;
	private Portlet _portlet;
	private PermissionCheckerWrapper _permissionChecker;
	/**
	 * A new ServiceMap per instance; it holds no state, since each get goes to the bean locator.
	 */
	private ServiceMap _service = new ServiceMap();

	public Liferay() {
		Map<String, Object> requestMap = FacesContext.getCurrentInstance().getExternalContext().getRequestMap();
		_themeDisplay = new ThemeDisplayClone((ThemeDisplay) requestMap.get(WebKeys.THEME_DISPLAY));
		_portlet = (Portlet) requestMap.get(RENDER_PORTLET);
		_permissionChecker = new PermissionCheckerWrapper(_themeDisplay.getPermissionChecker());
	}

	public ThemeDisplayClone getThemeDisplay() {
		return _themeDisplay;
	}

	public long getCompanyId() {
		return _themeDisplay.getCompanyId();
	}

	public User getUser() {
		return _themeDisplay.getUser();
	}

	public Layout getLayout() {
		return _themeDisplay.getLayout();
	}

	public Portlet getPortlet() {
		return _portlet;
	}

	/**
	 * The user whose personal community owns the layout's group, or null for any other group.
	 */
	public User getGroupUser() {
		Group group = getLayout().getGroup();

		if (!group.isUser()) {
			return null;
		}

		try {
			// For a user group the classPK is the owner's user id: a group with classPK 7 yields
			// user 7.
			return UserLocalServiceUtil.getUserById(group.getClassPK());
		} catch (Exception e) {
			throw new PortletRuntimeException("Unable to get the user of group " + group.getGroupId(), e);
		}
	}

	public PermissionCheckerWrapper getPermissionChecker() {
		return _permissionChecker;
	}

	public ServiceMap getService() {
		return _service;
	}

	public String getPortalURL() {
		return _themeDisplay.getPortalURL();
	}

	public String getThemeImagesURL() {
		return _themeDisplay.getPathThemeImages();
	}

	public String getDocumentLibraryURL() {
		// Portal URL, then the main path, then a fixed suffix: with main path "/c" the URL ends in
		// "/c/document_library".
		return getPortalURL() + _themeDisplay.getPathMain() + "/document_library";
	}

	public String getImageGalleryURL() {
		return getPortalURL() + _themeDisplay.getPathMain() + "/image_gallery";
	}

	public boolean userHasPortletPermision(String actionId) {
		try {
			// Checked against the page's plid and the portlet's full id, instance part included,
			// so the check is made for this portlet instance on this page.
			return PortletPermissionUtil.contains(_permissionChecker.getPermissionChecker(), _themeDisplay.getPlid(), _portlet.getPortletId(), actionId);
		} catch (Exception e) {
			throw new PortletRuntimeException("Unable to check permission " + actionId, e);
		}
	}
}
