/*
 * Gives JSF code one object for JSF state, JSR-286 portlet request data and Liferay portal data.
 * Most JSF operations are forwarded to an ExtFacesContext delegate. Portlet operations take the
 * request or response from that delegate's ExternalContext and cast it to the portlet type that
 * the current phase provides. Liferay data comes from a "liferay" bean resolved through EL, which
 * is cached per thread until postLifecycleCleanup clears it. The constructor registers this object
 * as the PortletFacesContext instance and installs a LiferayMessageContextImpl as the
 * MessageContext, and the company-aware getMessage overloads depend on that.
 */
package org.evmevik.portletfaces.context.impl;

import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.model.Role;
import com.liferay.portal.model.Theme;
import com.liferay.portal.model.User;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.event.PhaseListener;
import javax.faces.render.RenderKit;
import javax.portlet.ActionResponse;
import javax.portlet.PortalContext;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

import org.evmevik.extfaces.context.ExtFacesContext;
import org.evmevik.extfaces.context.MessageContext;
import org.evmevik.extfaces.helper.BooleanHelper;
import org.evmevik.extfaces.helper.IntegerHelper;
import org.evmevik.extfaces.helper.ShortHelper;
import org.evmevik.liferayadapter.PermissionCheckerWrapper;
import org.evmevik.liferayadapter.RoleLocalServiceUtil;
import org.evmevik.liferayadapter.ServiceContext;
import org.evmevik.liferayadapter.ServiceMap;
import org.evmevik.liferayadapter.ThemeDisplayClone;
import org.evmevik.portletfaces.AuthorizationException;
import org.evmevik.portletfaces.PortletRuntimeException;
import org.evmevik.portletfaces.bean.model.PortletPreferenceMap;
import org.evmevik.portletfaces.bean.util.Liferay;
import org.evmevik.portletfaces.bridge.sun.MultiPartRequestParameterMap;
import org.evmevik.portletfaces.context.PortletFacesContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation that provides API to common JSF and JSR-286 Portlet context
 * attributes.
 */
public class PortletFacesContextImpl extends PortletFacesContext {

    /**
     * These are message keys, not display text; addGlobalUnexpectedErrorMessage and
     * addGlobalSuccessInfoMessage pass them as the key argument to the delegate.
     */
    private static final String LIFERAY_UNEXPECTED_ERROR_MSG_ID = "an-unexpected-error-occurred";
    private static final String LIFERAY_SUCCESS_INFO_MSG_ID = "your-request-processed-successfully";

    /**
     * Only getTheme logs through this logger, recording the failure before it returns null.
     */
    private final static Logger LOG = LoggerFactory.getLogger(PortletFacesContextImpl.class);

    /**
     * Nearly every JSF-facing method forwards to this object, including getExternalContext, which
     * all portlet accessors go through. It is set in the constructor and can be swapped by
     * setExtFacesContext, which redirects all later calls.
     */
    private ExtFacesContext extFacesContext;

    /**
     * The steps run in order: the delegate is fetched first, then this object is published through
     * PortletFacesContext.setInstance, then a new LiferayMessageContextImpl is installed. Each
     * construction repeats both registrations, so the most recently built instance and message
     * context are the registered ones.
     */
    public PortletFacesContextImpl() {
        // Default constructor

        // Gets the ExtFacesContext helper
        this.extFacesContext = ExtFacesContext.getInstance();

        // Set this instance
        PortletFacesContext.setInstance(this);

        // Set the message context to use the liferay implementation
        MessageContext.setInstance(new LiferayMessageContextImpl());
    }

    /**
     * Reports a generic failure under the fixed unexpected-error key, with no arguments.
     */
    public void addGlobalUnexpectedErrorMessage() {
        addGlobalErrorMessage(LIFERAY_UNEXPECTED_ERROR_MSG_ID);
    }

    public void addGlobalSuccessInfoMessage() {
        addGlobalInfoMessage(LIFERAY_SUCCESS_INFO_MSG_ID);
    }

    public void addGlobalErrorMessage(String key) {
        extFacesContext.addGlobalErrorMessage(key);
    }

    /**
     * A call with exactly one extra argument binds to this overload rather than the varargs one.
     * Both forward to the matching ExtFacesContext overload, so formatting is the same either way.
     */
    public void addGlobalErrorMessage(String key, Object argument) {
        extFacesContext.addGlobalErrorMessage(key, argument);
    }

    public void addGlobalErrorMessage(String key, Object... arguments) {
        extFacesContext.addGlobalErrorMessage(key, arguments);
    }

    public void addComponentErrorMessage(String clientId, String key) {
        extFacesContext.addComponentErrorMessage(clientId, key);
    }

    /**
     * Each component overload passes the clientId through unchanged, so the message is attached to
     * that component rather than added globally.
     */
    public void addComponentErrorMessage(String clientId, String key, Object argument) {
        extFacesContext.addComponentErrorMessage(clientId, key, argument);
    }

    public void addComponentErrorMessage(String clientId, String key, Object... arguments) {
        extFacesContext.addComponentErrorMessage(clientId, key, arguments);
    }

    public void addGlobalInfoMessage(String key) {
        extFacesContext.addGlobalInfoMessage(key);
    }

    public void addGlobalInfoMessage(String key, Object argument) {
        extFacesContext.addGlobalInfoMessage(key, argument);
    }

    public void addGlobalInfoMessage(String key, Object... arguments) {
        extFacesContext.addGlobalInfoMessage(key, arguments);
    }

    public void addComponentInfoMessage(String clientId, String key) {
        extFacesContext.addComponentInfoMessage(clientId, key);
    }

    public void addComponentInfoMessage(String clientId, String key, Object argument) {
        extFacesContext.addComponentInfoMessage(clientId, key, argument);
    }

    public void addComponentInfoMessage(String clientId, String key, Object... arguments) {
        extFacesContext.addComponentInfoMessage(clientId, key, arguments);
    }

    public void addMessage(String clientId, FacesMessage facesMessage) {
        extFacesContext.addMessage(clientId, facesMessage);
    }

    /**
     * The severity-based overloads leave the choice between error and info to the caller, while
     * the named helpers above fix the severity.
     */
    public void addMessage(String clientId, FacesMessage.Severity severity, String key) {
        extFacesContext.addMessage(clientId, severity, key);
    }

    public void addMessage(String clientId, FacesMessage.Severity severity, String key, Object argument) {
        extFacesContext.addMessage(clientId, severity, key, argument);
    }

    @Override
    public void addMessage(String clientId, FacesMessage.Severity severity, String key, Object... arguments) {
        extFacesContext.addMessage(clientId, severity, key, arguments);
    }

    /**
     * Returns a portlet invocation url that causes a phase 1 portlet
     * invocation.
     *
     * @return The portlet action URL.
     */
    public PortletURL createActionURL() {
        // The external response is cast to RenderResponse, so this works only while a render
        // request is being handled; in an action phase the cast throws ClassCastException.
        return getPortletRenderResponse().createActionURL();
    }

    /**
     * Returns a portlet invocation url that causes a phase 2 portlet
     * invocation.
     *
     * @return The portlet render URL.
     */
    public PortletURL createRenderURL() {
        // Uses the same render-phase cast as createActionURL; createPopupUrl builds on this URL.
        return getPortletRenderResponse().createRenderURL();
    }

    public UIComponent matchComponentInViewRoot(String partialClientId) {
        return extFacesContext.matchComponentInViewRoot(partialClientId);
    }

    public UIComponent matchComponentInHierarchy(UIComponent parent, String partialClientId) {
        return extFacesContext.matchComponentInHierarchy(parent, partialClientId);
    }

    public void navigate(String fromAction, String outcome) {
        extFacesContext.navigate(fromAction, outcome);
    }

    public void navigateTo(String outcome) {
        extFacesContext.navigateTo(outcome);
    }

    /**
     * Like the other view-tree helpers here, the work is done entirely by the ExtFacesContext
     * delegate.
     */
    public void recreateComponentTree() {
        extFacesContext.recreateComponentTree();
    }

    public void registerPhaseListener(PhaseListener phaseListener) {
        extFacesContext.registerPhaseListener(phaseListener);
    }

    public void release() {
        extFacesContext.release();
    }

    public void removeChildrenFromComponentTree(String clientId) {
        extFacesContext.removeChildrenFromComponentTree(clientId);
    }

    public void removeMessages(String clientId) {
        extFacesContext.removeMessages(clientId);
    }

    public void removeMessagesForImmediateComponents() {
        extFacesContext.removeMessagesForImmediateComponents();
    }

    public void removeMessagesForImmediateComponents(UIComponent uiComponent) {
        extFacesContext.removeMessagesForImmediateComponents(uiComponent);
    }

    public void removeParentFormFromComponentTree(UIComponent uiComponent) {
        extFacesContext.removeParentFormFromComponentTree(uiComponent);
    }

    public void renderResponse() {
        extFacesContext.renderResponse();
    }

    public void resetView() {
        extFacesContext.resetView();
    }

    public void resetView(boolean renderResponse) {
        extFacesContext.resetView(renderResponse);
    }

    public void responseComplete() {
        extFacesContext.responseComplete();
    }

    public ActionResponse getActionResponse() {
        // The cast succeeds only during the action phase. setPortletMode and setWindowState go
        // through this method, so they too can only be used there.
        return (ActionResponse) getPortletResponse();
    }

    public Application getApplication() {
        return extFacesContext.getApplication();
    }

    public Iterator<String> getClientIdsWithMessages() {
        return extFacesContext.getClientIdsWithMessages();
    }

    public ExternalContext getExternalContext() {
        return extFacesContext.getExternalContext();
    }

    public ExtFacesContext getExtFacesContext() {
        return extFacesContext;
    }

    public void setExtFacesContext(ExtFacesContext extFacesContext) {
        this.extFacesContext = extFacesContext;
    }

    public FacesContext getFacesContext() {
        return extFacesContext.getFacesContext();
    }

    public ELContext getELContext() {
        return extFacesContext.getELContext();
    }

    public Locale getLocale() {
        return extFacesContext.getLocale();
    }

    public FacesMessage.Severity getMaximumSeverity() {
        return extFacesContext.getMaximumSeverity();
    }

    public String getMessage(String messageId) {
        return extFacesContext.getMessage(messageId);
    }

    public String getMessage(String messageId, Object... arguments) {
        return extFacesContext.getMessage(messageId, arguments);
    }

    public String getMessage(Locale locale, String messageId) {
        return extFacesContext.getMessage(locale, messageId);
    }

    public String getMessage(Locale locale, String messageId, Object... arguments) {
        return extFacesContext.getMessage(locale, messageId, arguments);
    }

    public Iterator<FacesMessage> getMessages() {
        return extFacesContext.getMessages();
    }

    public Iterator<FacesMessage> getMessages(String clientId) {
        return extFacesContext.getMessages(clientId);
    }

    public UIForm getParentForm(UIComponent uiComponent) {
        return extFacesContext.getParentForm(uiComponent);
    }

    public PortalContext getPortalContext() {
        // getPortletRequest can return null when the external request is not a portlet request.
        // This accessor and the others that chain on it therefore need a portlet request to be
        // current.
        return getPortletRequest().getPortalContext();
    }

    public PortletConfig getPortletConfig() {
        // "javax.portlet.config" is the request attribute under which the portlet spec exposes the
        // PortletConfig to included resources. If the attribute is absent, this returns null, and
        // getPortletName then has nothing to call.
        return (PortletConfig) getRequestAttribute("javax.portlet.config");
    }

    public PortletContext getPortletContext() {
        // PortletRequest.getPortletSession() creates a session when none exists, so asking for the
        // context can start a session as a side effect.
        return getPortletSession().getPortletContext();
    }

    public String getPortletContextName() {
        return getPortletContext().getPortletContextName();
    }

    /**
     * PortletModeException is checked, so it is wrapped in the unchecked PortletRuntimeException
     * and callers need no throws clause. The mode change itself goes through the action-phase
     * cast.
     */
    public void setPortletMode(PortletMode portletMode) {
        ActionResponse response = getActionResponse();
        try {
            response.setPortletMode(portletMode);
        } catch (PortletModeException e) {
            throw new PortletRuntimeException("Invalid portlet mode", e);
        }
    }

    public String getPortletName() {
        return getPortletConfig().getPortletName();
    }

    public String getPortletNamespace() {
        // The namespace comes from the render response, so it is available only in the render
        // phase.
        return getPortletRenderResponse().getNamespace();
    }

    @Override
    public Object getPortletPreference(String preferenceName, Object defaultValue) {
        // The preference map is resolved through EL on every call. A missing name and a stored
        // null both come back as null, and both fall through to defaultValue.
        Object value = getPortletPreferenceMap().get(preferenceName);

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    public boolean getPortletPreferenceAsBool(String preferenceName, boolean defaultValue) {
        // The primitive default is boxed and handed in as the fallback object. The stored or
        // default value is turned into text and parsed by BooleanHelper, which also gets
        // defaultValue as its own fallback.
        Object value = getPortletPreference(preferenceName, defaultValue);

        if (value != null) {
            return BooleanHelper.toBoolean(value.toString(), defaultValue);
        }

        return defaultValue;
    }

    public int getPortletPreferenceAsInt(String preferenceName, int defaultValue) {
        // For example, with the preference absent and a default of 5, getPortletPreference returns
        // Integer 5. Its toString gives "5", and IntegerHelper.toInteger("5", 5) is the result.
        Object value = getPortletPreference(preferenceName, defaultValue);

        if (value != null) {
            return IntegerHelper.toInteger(value.toString(), defaultValue);
        }

        return defaultValue;
    }

    public short getPortletPreferenceAsShort(String preferenceName, short defaultValue) {
        // Same path as the int variant, with the text parsed as a short by ShortHelper.
        Object value = getPortletPreference(preferenceName, defaultValue);

        if (value != null) {
            return ShortHelper.toShort(value.toString(), defaultValue);
        }

        return defaultValue;
    }

    public String getPortletPreferenceAsString(String preferenceName, String defaultValue) {
        // Any stored object is returned through toString. Null results only when both the stored
        // value and defaultValue are null.
        Object value = getPortletPreference(preferenceName, defaultValue);

        if (value != null) {
            return value.toString();
        }

        return null;
    }

    public PortletPreferenceMap getPortletPreferenceMap() {
        // Resolves the EL name "portletPreference" and casts it. Nothing is cached here, so each
        // preference lookup resolves it again.
        return (PortletPreferenceMap) resolveExpression("portletPreference");
    }

    /**
     * These are the raw JSR-286 preferences from the request, unlike getPortletPreferenceMap,
     * which goes through EL.
     */
    public PortletPreferences getPortletPreferences() {
        return getPortletRequest().getPreferences();
    }

    public RenderRequest getPortletRenderRequest() {
        // The cast assumes a render request, so it fails with ClassCastException in other phases.
        return (RenderRequest) getExternalContext().getRequest();
    }

    public RenderResponse getPortletRenderResponse() {
        return (RenderResponse) getExternalContext().getResponse();
    }

    public PortletRequest getPortletRequest() {
        // Unlike the cast-based accessors, this checks the type first. It returns null both when
        // there is no request and when the request is a servlet request, so it never throws for a
        // wrong type.
        Object request = getExternalContext().getRequest();
        PortletRequest portletRequest = null;

        if (request != null) {
            // If the instance is a PortletRequest, then we know that we are dealing with
            // the portlet lifecycle.
            // If not, we know that it must be a ServletRequest.
            if (request instanceof PortletRequest) {
                portletRequest = (PortletRequest) request;
            }
        }

        return portletRequest;
    }

    public PortletResponse getPortletResponse() {
        return (PortletResponse) getExternalContext().getResponse();
    }

    public PortletSession getPortletSession() {
        // This creates a session if none exists. The get/set session attribute methods instead go
        // through getSession(boolean) on the delegate.
        return getPortletRequest().getPortletSession();
    }

    public String getRemoteUser() {
        return getPortletRequest().getRemoteUser();
    }

    public RenderKit getRenderKit() {
        return extFacesContext.getRenderKit();
    }

    public boolean getRenderResponse() {
        return extFacesContext.getRenderResponse();
    }

    public Object getRequestAttribute(String name) {
        // Casts directly instead of calling getPortletRequest, so a servlet request raises
        // ClassCastException here rather than producing null.
        ExternalContext externalContext = getExternalContext();
        PortletRequest portletRequest = (PortletRequest) externalContext.getRequest();

        return portletRequest.getAttribute(name);
    }

    public void setRequestAttribute(String name, Object value) {
        ExternalContext externalContext = getExternalContext();
        PortletRequest portletRequest = (PortletRequest) externalContext.getRequest();

        portletRequest.setAttribute(name, value);
    }

    public String getRequestContextPath() {
        return extFacesContext.getRequestContextPath();
    }

    /**
     * Returns the current value for the request parameter.
     */
    public String getRequestParameter(String name) {
        // Reads the portlet request parameters directly, whereas getRequestParameterFromMap asks
        // the delegate and its parameter map.
        return getPortletRequest().getParameter(name);
    }

    @Override
    public boolean getRequestParameterAsBool(String name, boolean defaultValue) {
        return extFacesContext.getRequestParameterAsBool(name, defaultValue);
    }

    @Override
    public int getRequestParameterAsInt(String name, int defaultValue) {
        return extFacesContext.getRequestParameterAsInt(name, defaultValue);
    }

    @Override
    public long getRequestParameterAsLong(String name, long defaultValue) {
        return extFacesContext.getRequestParameterAsLong(name, defaultValue);
    }

    public String getRequestParameterFromMap(String name) {
        return extFacesContext.getRequestParameterFromMap(name);
    }

    public String getRequestQueryString() {
        String queryString = null;
        // The portlet request is fetched from the "javax.portlet.request" request attribute and
        // not from the external context. The query string is then read from the servlet forward
        // attribute "javax.servlet.forward.query_string". The result is null when either attribute
        // is missing, or when the first one is not a PortletRequest.
        Object portletRequestAsObject = getRequestAttribute("javax.portlet.request");

        if (portletRequestAsObject != null ) {
            if (portletRequestAsObject instanceof PortletRequest) {
                PortletRequest portletRequest = (PortletRequest) portletRequestAsObject;
                queryString = (String) portletRequest.getAttribute("javax.servlet.forward.query_string");
            }
        }

        return queryString;
    }

    /**
     * Returns the current value for a request query string parameter. Returns null if the parameter is not specified or the
     * value is not populated. It is important to note that this method does not consult the portal or look at the request
     * parameters. Rather, it locally parses (on demand) the RenderRequest's query string. For that reason, it is a tiny bit
     * expensive to use this method if the query string has lots of parameters that must be parsed.
     *
     */
    public String getRequestQueryStringParameter(String name) {
        // The query string is split by hand and not URL-decoded, and the first matching name wins.
        // Each pair is split at its first '=' only. For "a=1&b&c=x=y&d=": "a" gives "1", "b"
        // gives null, "c" gives "x=y" and "d" gives "".
        String value = null;
        String queryString = getRequestQueryString();

        if (queryString != null) {
            // String.split drops trailing empty tokens but keeps leading and inner ones. For
            // "a=1&&b=2", an empty name therefore matches the empty token and yields null.
            String[] queryStringTokens = queryString.split("&");
            boolean found = false;

            for (int i = 0; !found && i < queryStringTokens.length; i++) {
                String nameValuePair = queryStringTokens[i];

                String[] nameValuePairArray = nameValuePair.split("=", 2);

                // Names are compared exactly and case-sensitively, with no URL decoding, so
                // "my%20name" does not match "my name".
                found = nameValuePairArray[0].equals(name);

                if (found) {

                    // Only return a non-null value in the case where an equals sign is used in
                    // the name=value pair. This covers the case where just the parameter name is specified in the URL,
                    // and no equals is used.
                    if (nameValuePairArray.length > 1) {
                        value = nameValuePairArray[1];
                    }
                }
            }
        }

        return value;
    }

    public boolean getResponseComplete() {
        return extFacesContext.getResponseComplete();
    }

    public ResponseStream getResponseStream() {
        return extFacesContext.getResponseStream();
    }

    public void setResponseStream(ResponseStream responseStream) {
        extFacesContext.setResponseStream(responseStream);
    }

    public ResponseWriter getResponseWriter() {
        return extFacesContext.getResponseWriter();
    }

    public void setResponseWriter(ResponseWriter responseWriter) {
        extFacesContext.setResponseWriter(responseWriter);

    }

    public Object getSessionSharedAttribute(String name) {
        Object value = null;
        // Passing false means reading never creates a session; with no session the result is null.
        // APPLICATION_SCOPE is the portlet session scope shared with other portlets and servlets
        // of the same web application.
        PortletSession portletSession = (PortletSession) getSession(false);

        if (portletSession != null) {
            value = portletSession.getAttribute(name, PortletSession.APPLICATION_SCOPE);
        }

        return value;
    }

    public void setSessionSharedAttribute(String name, Object value) {
        // Passing true asks the delegate to create the session if needed. The cast assumes the
        // delegate hands back a PortletSession rather than a servlet session.
        PortletSession portletSession = (PortletSession) getSession(true);

        if (portletSession != null) {
            portletSession.setAttribute(name, value, PortletSession.APPLICATION_SCOPE);
        }
    }

    @Override
    public Object getSession(boolean create) {
        return extFacesContext.getSession(create);
    }

    public Object getSessionAttribute(String name) {
        Object value = null;
        // PORTLET_SCOPE keeps the attribute private to this portlet window, so two windows of one
        // portlet do not see each other's values.
        PortletSession portletSession = (PortletSession) getSession(false);

        if (portletSession != null) {
            value = portletSession.getAttribute(name, PortletSession.PORTLET_SCOPE);
        }

        return value;
    }

    public Object resolveExpression(String elExpression) {
        return extFacesContext.resolveExpression(elExpression);
    }

    public void setSessionAttribute(String name, Object value) {
        // Writes to the same portlet-private scope that getSessionAttribute reads, creating the
        // session when needed.
        PortletSession portletSession = (PortletSession) getSession(true);

        if (portletSession != null) {
            portletSession.setAttribute(name, value, PortletSession.PORTLET_SCOPE);
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, File> getUploadedFilesMap() {
        // The map is whatever was stored under the MultiPartRequestParameterMap key, cast without
        // checking its element types. It is null when that attribute was never set.
        return (Map<String, File>) getRequestAttribute(MultiPartRequestParameterMap.JAVAX_FACES_UPLOADED_FILES_MAP);
    }

    public boolean isUserInRole(String roleName) {
        return getPortletRequest().isUserInRole(roleName);
    }

    public UIViewRoot getViewRoot() {
        return extFacesContext.getViewRoot();
    }

    public void setViewRoot(UIViewRoot viewRoot) {
        extFacesContext.setViewRoot(viewRoot);
    }

    public boolean isWindowMaximized() {
        // Compares by reference against the WindowState constant, not with equals.
        return getWindowState() == WindowState.MAXIMIZED;
    }

    public boolean isWindowNormal() {
        return getWindowState() == WindowState.NORMAL;
    }

    public WindowState getWindowState() {
        return getPortletRequest().getWindowState();
    }

    public void setWindowState(WindowState windowState) {
        // Follows the same pattern as setPortletMode: this works only in the action phase, and
        // WindowStateException is wrapped as PortletRuntimeException.
        ActionResponse response = getActionResponse();
        try {
            response.setWindowState(windowState);
        } catch (WindowStateException e) {
            throw new PortletRuntimeException("Invalid window state", e);
        }
    }

    public void setWindowStateToMaximized() {
        // Used for convenience; it still needs the action-phase response.
        setWindowState(WindowState.MAXIMIZED);
    }

    public void setWindowStateToNormal() {
        setWindowState(WindowState.NORMAL);
    }

    @Override
    public void checkUserPortletPermission(String actionId) throws AuthorizationException {

        // The AuthorizationException catch comes before the generic catch so that a denial is
        // rethrown unchanged. Any other failure, from the bean lookup or from getUserId, is
        // wrapped in PortletRuntimeException together with the actionId.
        try {
            if (!userHasPortletPermission(actionId)) {
                throw new AuthorizationException(
                        "User " + getUserId() + " not authorized to " +
                                "perform action " + actionId);
            }

        } catch (AuthorizationException e) {
            throw e;
        } catch (Exception e) {
            throw new PortletRuntimeException(
                    "Exception checking permissions for actionId " + actionId, e);
        }
    }

    @Override
    public PortletURL createPopupUrl(String viewId) {

        // Built on a render URL, so it needs the render phase. It sets a window state named
        // "pop_up", VIEW mode, and the view id under the "javax.portlet.faces.defaultViewId.view"
        // parameter. Any failure, such as a WindowStateException when the state is not allowed,
        // becomes a RuntimeException.
        PortletURL url = createRenderURL();

        try {
            url.setWindowState(new WindowState("pop_up"));
            url.setPortletMode(PortletMode.VIEW);
            url.setParameter("javax.portlet.faces.defaultViewId.view", viewId);

            return url;

        }
        catch (Exception e) {
            throw new RuntimeException("Problem formulating popup Url: ", e);
        }
    }

    @Override
    public boolean userHasPortletPermission(String actionId) {
        // The decision is left entirely to the Liferay bean, using its userHasPortletPermision
        // method as spelled.
        return getLiferayManagedBean().userHasPortletPermision(actionId);
    }

    @Override
    public boolean userHasRole(String roleName)
    {
        // All of the user's roles are loaded through RoleLocalServiceUtil on each call. The loop
        // returns on the first name that is equal exactly, including case, and returns false when
        // the list is empty.
        List<Role> roles = getUserRoles();

        for (Role role : roles) {
            if (role.getName().equals(roleName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The field is static, so all instances share it, but each thread holds its own value.
     * getLiferayManagedBean fills it lazily and postLifecycleCleanup empties it. Without that
     * cleanup, a reused thread would serve the previous request's bean.
     */
    private static final ThreadLocal<Liferay> liferayThreadLocal =
            new ThreadLocal<>();

    @Override
    public long getCompanyId() {
        return getLiferayManagedBean().getCompanyId();
    }

    @Override
    public User getGroupUser() {
        return getLiferayManagedBean().getGroupUser();
    }

    @Override
    public long getHostGroupId() {
        // The group id is taken from the current layout, so it depends on the bean supplying a
        // layout.
        return getLayout().getGroupId();
    }

    @Override
    public Layout getLayout() {
        return getLiferayManagedBean().getLayout();
    }

    @Override
    public void postLifecycleCleanup() {
        // Must be run when each request lifecycle ends, so the next request on this thread
        // resolves a fresh bean.
        liferayThreadLocal.set(null);
    }

    protected Liferay getLiferayManagedBean() {
        // The cached bean is used when present. Otherwise "liferay" is resolved as a top-level EL
        // name, with a null base, using the application's ELResolver and the delegate's ELContext.
        Liferay liferay = liferayThreadLocal.get();

        if (liferay == null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            ELResolver elResolver = facesContext.getApplication().getELResolver();
            liferay = (Liferay) elResolver.getValue(getELContext(), null, "liferay");

            // A null result is stored as null, so an unresolved bean is looked up again on the
            // next call rather than cached.
            liferayThreadLocal.set(liferay);
        }

        return liferay;
    }

    @Override
    public ServiceMap getLiferayServiceMap() {
        return getLiferayManagedBean().getService();
    }

    @Override
    public PermissionCheckerWrapper getPermissionChecker() {
        return getLiferayManagedBean().getPermissionChecker();
    }

    @Override
    public long getPlid() {
        // plid is read from the theme display, not from the layout that getLayout returns.
        return getThemeDisplay().getPlid();
    }

    @Override
    public Portlet getPortlet() {
        return getLiferayManagedBean().getPortlet();
    }

    @Override
    public String getPortletInstanceId() {
        // Gives the id of this portlet instance; getPortletRootId gives the root id shared by all
        // instances of the same portlet.
        return getPortlet().getPortletId();
    }

    @Override
    public String getPortletRootId() {
        return getPortlet().getRootPortletId();
    }

    @Override
    public Theme getTheme() {
        Theme theme = null;
        try {
            // Any exception from the layout lookup or from getTheme is logged and swallowed, so
            // callers must handle a null theme.
            theme = getLayout().getTheme();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return theme;
    }

    @Override
    public ThemeDisplayClone getThemeDisplay() {
        return getLiferayManagedBean().getThemeDisplay();
    }

    @Override
    public User getUser() {
        return getLiferayManagedBean().getUser();
    }

    @Override
    public long getUserId() {
        // Both the authorization message and getUserRoles derive the user id through getUser.
        return getUser().getUserId();
    }

    @Override
    public List<Role> getUserRoles() {
        return RoleLocalServiceUtil.getUserRoles(getUserId());
    }

    /**
     * @see org.evmevik.portletfaces.context.PortletFacesContext#getDocumentLibraryURL()
     */
    @Override
    public String getDocumentLibraryURL() {
        return getLiferayManagedBean().getDocumentLibraryURL();
    }

    /**
     * @see org.evmevik.portletfaces.context.PortletFacesContext#getImageGalleryURL()
     */
    @Override
    public String getImageGalleryURL() {
        return getLiferayManagedBean().getImageGalleryURL();
    }

    /**
     * @see org.evmevik.portletfaces.context.PortletFacesContext#getPortalURL()
     */
    @Override
    public String getPortalURL() {
        return getLiferayManagedBean().getPortalURL();
    }

    @Override
    public String getThemeImagesURL() {
        return getLiferayManagedBean().getThemeImagesURL();
    }

    @Override
    public ServiceContext getServiceContext(String className) {
        // A new ServiceContext is built on each call from the class name, the theme display and
        // the current portlet request.
        return new ServiceContext(className, getThemeDisplay(), getPortletRequest());
    }

    @Override
    public String getMessage(long companyId, Locale locale, String messageId) {
        // Company-aware lookup works only while the installed MessageContext is a
        // LiferayMessageContextImpl, as set by the constructor. If another context has replaced
        // it, UnsupportedOperationException is thrown.
        MessageContext messageContext = MessageContext.getInstance();

        if (messageContext != null && messageContext instanceof LiferayMessageContextImpl) {
            LiferayMessageContextImpl liferayMessageContextImpl = (LiferayMessageContextImpl) messageContext;
            return liferayMessageContextImpl.getMessage(companyId, locale, messageId);
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public String getMessage(long companyId, Locale locale, String messageId, Object... arguments) {
        // Same check as the overload without arguments, with the arguments passed on to the
        // Liferay message context.
        MessageContext messageContext = MessageContext.getInstance();

        if (messageContext != null && messageContext instanceof LiferayMessageContextImpl) {
            LiferayMessageContextImpl liferayMessageContextImpl = (LiferayMessageContextImpl) messageContext;
            return liferayMessageContextImpl.getMessage(companyId, locale, messageId, arguments);
        }

        throw new UnsupportedOperationException();
    }
}
