/*
 * Takes all values from the ThemeDisplay once, in the constructor, and serves them through plain
 * getters; nothing is read from the display afterwards. Numbers and strings stay fixed even if the
 * display changes later. The layout, permission checker and user are held as references to the
 * same objects. Liferay and ServiceContext read the request's portal values from this copy.
 */
package org.evmevik.liferayadapter;

import com.liferay.portal.model.Layout;
import com.liferay.portal.model.User;
import com.liferay.portal.security.permission.PermissionChecker;
import com.liferay.portal.theme.ThemeDisplay;

/**
 * Copy of the values of the request's portal ThemeDisplay that this library reads.
 */
public class ThemeDisplayClone {

	private long _companyId;
	private Layout _layout;
	private String _languageId;
	private String _pathMain;
	private String _pathThemeImages;
	private PermissionChecker _permissionChecker;
	private long _plid;
	private String _portalURL;
	private long _scopeGroupId;
	private User _user;

	public ThemeDisplayClone(ThemeDisplay themeDisplay) {
		_companyId = themeDisplay.getCompanyId();
		_layout = themeDisplay.getLayout();
		_languageId = themeDisplay.getLanguageId();
		_pathMain = themeDisplay.getPathMain();
		_pathThemeImages = themeDisplay.getPathThemeImages();
		_permissionChecker = themeDisplay.getPermissionChecker();
		_plid = themeDisplay.getPlid();
		_portalURL = themeDisplay.getPortalURL();
		_scopeGroupId = themeDisplay.getScopeGroupId();
		_user = themeDisplay.getUser();
	}

	public long getCompanyId() {
		return _companyId;
	}

	public Layout getLayout() {
		return _layout;
	}

	public String getLanguageId() {
		return _languageId;
	}

	public String getPathMain() {
		return _pathMain;
	}

	public String getPathThemeImages() {
		return _pathThemeImages;
	}

	public PermissionChecker getPermissionChecker() {
		return _permissionChecker;
	}

	public long getPlid() {
		return _plid;
	}

	public String getPortalURL() {
		return _portalURL;
	}

	public long getScopeGroupId() {
		return _scopeGroupId;
	}

	public User getUser() {
		return _user;
	}

	public long getUserId() {
		// The user id is not stored but read from the kept user, so it needs the display to have
		// had a user.
		return _user.getUserId();
	}
}
