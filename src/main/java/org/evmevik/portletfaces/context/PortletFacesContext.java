/*
 * Declares the abstract API a portlet JSF application uses to reach portlet request and response
 * objects, preferences, window state and mode, URLs, messages, and Liferay data such as user,
 * roles, layout, theme and permissions. It extends ExtFacesContext. Callers get one process-wide
 * instance through getInstance, which starts as a PortletFacesContextImpl created at class load.
 * setInstance replaces that instance for every later caller.
 */
package org.evmevik.portletfaces.context;

import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.model.Role;
import com.liferay.portal.model.Theme;
import com.liferay.portal.model.User;

import java.util.List;
import java.util.Locale;

import javax.faces.context.FacesContext;
import javax.portlet.ActionResponse;
import javax.portlet.PortalContext;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

import org.evmevik.extfaces.context.ExtFacesContext;
import org.evmevik.liferayadapter.PermissionCheckerWrapper;
import org.evmevik.liferayadapter.ServiceContext;
import org.evmevik.liferayadapter.ServiceMap;
import org.evmevik.liferayadapter.ThemeDisplayClone;
import org.evmevik.portletfaces.AuthorizationException;
import org.evmevik.portletfaces.bean.model.PortletPreferenceMap;
import org.evmevik.portletfaces.context.impl.PortletFacesContextImpl;

/**
 * Apart from the static instance accessors at the end, every member is abstract, so each concrete
 * subclass must implement the whole portlet and Liferay API below.
 */
public abstract class PortletFacesContext extends ExtFacesContext {

	abstract public void addGlobalUnexpectedErrorMessage();

	abstract public void addGlobalSuccessInfoMessage();

	abstract public PortletURL createActionURL();

	abstract public PortletURL createRenderURL();

	abstract public ActionResponse getActionResponse();

	abstract public ExtFacesContext getExtFacesContext();

	abstract public FacesContext getFacesContext();

	abstract public String getMessage(long companyId, Locale locale, String key);

	/**
	 * Varargs overload of getMessage. final on a parameter of an abstract method binds no
	 * implementation, which may redeclare it without final.
	 */
	abstract public String getMessage(long companyId, Locale locale, String key, final Object... arguments);

	abstract public PortalContext getPortalContext();

	abstract public PortletConfig getPortletConfig();

	abstract public PortletContext getPortletContext();

	abstract public String getPortletContextName();

	abstract public void setPortletMode(PortletMode mode);

	abstract public String getPortletName();

	abstract public String getPortletNamespace();

	/**
	 * Preference lookups come in Object, boolean, int, short and String forms, each taking a
	 * default of the same type as its result.
	 */
	abstract public Object getPortletPreference(String key, Object defaultValue);

	abstract public boolean getPortletPreferenceAsBool(String key, boolean defaultValue);

	abstract public int getPortletPreferenceAsInt(String key, int defaultValue);

	abstract public short getPortletPreferenceAsShort(String key, short defaultValue);

	abstract public String getPortletPreferenceAsString(String key, String defaultValue);

	abstract public PortletPreferenceMap getPortletPreferenceMap();

	abstract public PortletPreferences getPortletPreferences();

	abstract public RenderRequest getPortletRenderRequest();

	abstract public RenderResponse getPortletRenderResponse();

	abstract public PortletRequest getPortletRequest();

	abstract public PortletResponse getPortletResponse();

	abstract public PortletSession getPortletSession();

	abstract public String getRemoteUser();

	/**
	 * Values go in and come out as plain Object, so callers of the getter cast to the type they
	 * stored with setSessionSharedAttribute.
	 */
	abstract public Object getSessionSharedAttribute(String name);

	abstract public void setSessionSharedAttribute(String name, Object value);

	abstract public boolean isUserInRole(String role);

	abstract public boolean isWindowMaximized();

	abstract public boolean isWindowNormal();

	abstract public WindowState getWindowState();

	abstract public void setWindowState(WindowState windowState);

	abstract public void setWindowStateToMaximized();

	abstract public void setWindowStateToNormal();

	/**
	 * Throws the checked AuthorizationException, so callers must handle it.
	 * userHasPortletPermission takes the same actionId and returns a boolean instead.
	 */
	abstract public void checkUserPortletPermission(String actionId) throws AuthorizationException;

	abstract public PortletURL createPopupUrl(String viewId);

	abstract public boolean userHasPortletPermission(String actionId);

	abstract public boolean userHasRole(String roleName);

	abstract public void postLifecycleCleanup();

	abstract public long getCompanyId();

	abstract public String getDocumentLibraryURL();

	abstract public User getGroupUser();

	abstract public long getHostGroupId();

	abstract public String getImageGalleryURL();

	abstract public Layout getLayout();

	abstract public ServiceMap getLiferayServiceMap();

	abstract public PermissionCheckerWrapper getPermissionChecker();

	abstract public long getPlid();

	abstract public String getPortalURL();

	abstract public Portlet getPortlet();

	abstract public String getPortletInstanceId();

	abstract public String getPortletRootId();

	abstract public Theme getTheme();

	abstract public ThemeDisplayClone getThemeDisplay();

	abstract public String getThemeImagesURL();

	abstract public User getUser();

	abstract public long getUserId();

	abstract public ServiceContext getServiceContext(String className);

	abstract public List<Role> getUserRoles();

	/**
	 * Created eagerly when the class is initialised, so PortletFacesContextImpl is constructed
	 * before the first getInstance call. This one static field is shared by every caller in this
	 * class loader.
	 */
	private static PortletFacesContext _portletFacesContext = new PortletFacesContextImpl();

	/**
	 * Returns that shared object, the same one on every call until setInstance replaces it.
	 */
	public static PortletFacesContext getInstance() {
		return _portletFacesContext;
	}

	/**
	 * Accepts null without a check, in which case every later getInstance returns null.
	 */
	public static void setInstance(PortletFacesContext portletFacesContext) {
		PortletFacesContext._portletFacesContext = portletFacesContext;
	}

}
