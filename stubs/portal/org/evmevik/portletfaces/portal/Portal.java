/*
 * Stand-in for the running portal, a host program that is not rebuilt here. It installs the
 * portal services that the library reaches (language texts per company and locale, a user's
 * roles, groups and users by id, portlet permissions, service beans by name) through the
 * portal's own setters, each answering from the data given to it, and puts the portal's request
 * attributes on a portlet request. The portal's models are java.lang.reflect.Proxy stand-ins
 * that answer their getters from the values the caller gives.
 */
package org.evmevik.portletfaces.portal;

import com.liferay.portal.PortalException;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.model.Company;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.model.Role;
import com.liferay.portal.model.User;
import com.liferay.portal.security.permission.PermissionChecker;
import com.liferay.portal.service.GroupLocalService;
import com.liferay.portal.service.GroupLocalServiceUtil;
import com.liferay.portal.service.RoleLocalService;
import com.liferay.portal.service.RoleLocalServiceUtil;
import com.liferay.portal.service.UserLocalService;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.portal.service.permission.PortletPermission;
import com.liferay.portal.service.permission.PortletPermissionUtil;
import com.liferay.portal.theme.ThemeDisplay;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletRequest;

public class Portal {

	public static final String RENDER_PORTLET = "RENDER_PORTLET";

	private Map<String, String> _texts = new HashMap<String, String>();
	private Map<Long, Group> _groups = new HashMap<Long, Group>();
	private Map<Long, User> _users = new HashMap<Long, User>();
	private Map<Long, List<Role>> _userRoles = new HashMap<Long, List<Role>>();
	private Set<String> _permissions = new HashSet<String>();
	private Map<String, Object> _beans = new HashMap<String, Object>();

	public Portal() {
		new LanguageUtil().setLanguage(service(Language.class));
		new GroupLocalServiceUtil().setService(service(GroupLocalService.class));
		new RoleLocalServiceUtil().setService(service(RoleLocalService.class));
		new UserLocalServiceUtil().setService(service(UserLocalService.class));
		new PortletPermissionUtil().setPortletPermission(service(PortletPermission.class));
		PortalBeanLocatorUtil.setBeanLocator(service(BeanLocator.class));
	}

	/**
	 * A model whose getters answer from the given names and values: "userId", 7L answers
	 * getUserId(); a getter with no value answers null, zero or false.
	 */
	public static <T> T model(Class<T> type, Object... namesAndValues) {
		Map<String, Object> values = new HashMap<String, Object>();

		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}

		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName().replaceFirst("^(get|is)", "");
			Object value = values.get(Character.toLowerCase(name.charAt(0)) + name.substring(1));
			Class<?> returnType = method.getReturnType();

			if (method.getName().equals("toString")) {
				return type.getSimpleName() + values;
			} else if (value != null || !returnType.isPrimitive()) {
				return value;
			} else if (returnType == boolean.class) {
				return false;
			}
			return returnType == int.class ? (Object) 0 : (Object) 0L;
		}));
	}

	public void addText(long companyId, Locale locale, String key, String text) {
		_texts.put(companyId + "/" + locale + "/" + key, text);
	}

	public void addGroup(Group group) {
		_groups.put(group.getGroupId(), group);
	}

	public void addUser(User user, Role... roles) {
		_users.put(user.getUserId(), user);
		_userRoles.put(user.getUserId(), Arrays.asList(roles));
	}

	public void grantPortletPermission(long userId, long plid, String portletId, String actionId) {
		_permissions.add(userId + "/" + plid + "/" + portletId + "/" + actionId);
	}

	public void addBean(String name, Object bean) {
		_beans.put(name, bean);
	}

	/**
	 * The portal's ThemeDisplay for a user on a layout of a company; the caller sets the paths.
	 */
	public static ThemeDisplay themeDisplay(long companyId, User user, Layout layout) {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setCompany(model(Company.class, "companyId", companyId));
		themeDisplay.setUser(user);
		themeDisplay.setLayout(layout);
		themeDisplay.setPlid(layout.getPlid());
		themeDisplay.setScopeGroupId(layout.getGroupId());
		// Only getUserId answers from a value. The checker's other boolean methods, such as
		// isOmniadmin or hasPermission, always answer false, unlike the portal's checker, which
		// consults the user's roles.
		themeDisplay.setPermissionChecker(model(PermissionChecker.class, "userId", user.getUserId()));
		return themeDisplay;
	}

	/**
	 * Puts the request attributes that the portal sets for a portlet.
	 */
	public static void putOn(PortletRequest portletRequest, ThemeDisplay themeDisplay, Portlet portlet) {
		portletRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		portletRequest.setAttribute(RENDER_PORTLET, portlet);
	}

	private <T> T service(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "get":
				return getText((Long) args[0], (Locale) args[1], (String) args[2]);
			case "format":
				return MessageFormat.format(getText((Long) args[0], (Locale) args[1], (String) args[2]), (Object[]) args[3]);
			case "getUserRoles":
				return _userRoles.get(args[0]);
			case "getGroup":
				return find(_groups, args[0]);
			case "getUserById":
				return find(_users, args[0]);
			case "contains":
				return _permissions.contains(((PermissionChecker) args[0]).getUserId() + "/" + args[1] + "/" + args[2] + "/" + args[3]);
			case "locate":
				return _beans.get(args[0]);
			case "getClassLoader":
				return Portal.class.getClassLoader();
			default:
				// Any service method not named above throws UnsupportedOperationException, where
				// the portal's services would do the work.
				throw new UnsupportedOperationException(method.toString());
			}
		}));
	}

	private static <T> T find(Map<Long, T> models, Object id) throws PortalException {
		if (!models.containsKey(id)) {
			// An unknown id throws a plain PortalException, where the portal's services throw the
			// narrower NoSuchGroupException or NoSuchUserException.
			throw new PortalException("No such model: " + id);
		}
		return models.get(id);
	}

	/**
	 * As the portal does, the key itself stands for a text it does not have.
	 */
	private String getText(long companyId, Locale locale, String key) {
		String text = _texts.get(companyId + "/" + locale + "/" + key);
		return text == null ? key : text;
	}
}
