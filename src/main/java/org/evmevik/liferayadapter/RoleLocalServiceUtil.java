/*
 * Forwards to the portal role service for a user's roles, rethrowing its checked SystemException
 * as an unchecked RuntimeException that keeps the cause.
 */
package org.evmevik.liferayadapter;

import com.liferay.portal.SystemException;
import com.liferay.portal.model.Role;

import java.util.List;

public class RoleLocalServiceUtil {

	public static List<Role> getUserRoles(long userId) {
		try {
			return com.liferay.portal.service.RoleLocalServiceUtil.getUserRoles(userId);
		} catch (SystemException e) {
			throw new RuntimeException(e);
		}
	}
}
