/*
 * Holds a portal permission checker fixed at construction and returns that same instance on every
 * call.
 */
package org.evmevik.liferayadapter;

import com.liferay.portal.security.permission.PermissionChecker;

public class PermissionCheckerWrapper {

	private PermissionChecker _permissionChecker;

	public PermissionCheckerWrapper(PermissionChecker permissionChecker) {
		_permissionChecker = permissionChecker;
	}

	public PermissionChecker getPermissionChecker() {
		return _permissionChecker;
	}
}
