/*
 * Implements ExtFacesContext on top of JSF: the FacesContext methods are plain forwards, and the
 * added helpers are built from them. Message methods resolve text through MessageContext in the
 * view's locale, then queue a FacesMessage. Component helpers walk the current view root
 * recursively by client id. Reset, navigation and listener registration go through the
 * application's view handler, navigation handler and default lifecycle.
 */
package org.evmevik.extfaces.context.impl;

import java.util.Iterator;
import java.util.Locale;

import javax.el.ELContext;
import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.ActionSource;
import javax.faces.component.EditableValueHolder;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.LifecycleFactory;
import javax.faces.render.RenderKit;

import org.evmevik.extfaces.context.ExtFacesContext;
import org.evmevik.extfaces.context.MessageContext;
import org.evmevik.extfaces.helper.BooleanHelper;
import org.evmevik.extfaces.helper.IntegerHelper;

/**
 * One instance serves every request: each method works on the current FacesContext.
 */
public class ExtFacesContextImpl extends ExtFacesContext {

	/**
	 * Outside a JSF request there is no current context to forward to, so every method here needs
	 * a running request.
	 */
	public FacesContext getFacesContext() {
		return FacesContext.getCurrentInstance();
	}

	public Application getApplication() {
		return getFacesContext().getApplication();
	}

	public Iterator<String> getClientIdsWithMessages() {
		return getFacesContext().getClientIdsWithMessages();
	}

	public ELContext getELContext() {
		return getFacesContext().getELContext();
	}

	public ExternalContext getExternalContext() {
		return getFacesContext().getExternalContext();
	}

	public FacesMessage.Severity getMaximumSeverity() {
		return getFacesContext().getMaximumSeverity();
	}

	public Iterator<FacesMessage> getMessages() {
		return getFacesContext().getMessages();
	}

	public Iterator<FacesMessage> getMessages(String clientId) {
		return getFacesContext().getMessages(clientId);
	}

	public RenderKit getRenderKit() {
		return getFacesContext().getRenderKit();
	}

	public boolean getRenderResponse() {
		return getFacesContext().getRenderResponse();
	}

	public boolean getResponseComplete() {
		return getFacesContext().getResponseComplete();
	}

	public ResponseStream getResponseStream() {
		return getFacesContext().getResponseStream();
	}

	public void setResponseStream(ResponseStream responseStream) {
		getFacesContext().setResponseStream(responseStream);
	}

	public ResponseWriter getResponseWriter() {
		return getFacesContext().getResponseWriter();
	}

	public void setResponseWriter(ResponseWriter responseWriter) {
		getFacesContext().setResponseWriter(responseWriter);
	}

	public UIViewRoot getViewRoot() {
		return getFacesContext().getViewRoot();
	}

	public void setViewRoot(UIViewRoot viewRoot) {
		getFacesContext().setViewRoot(viewRoot);
	}

	public void addMessage(String clientId, FacesMessage facesMessage) {
		getFacesContext().addMessage(clientId, facesMessage);
	}

	public void release() {
		getFacesContext().release();
	}

	public void renderResponse() {
		getFacesContext().renderResponse();
	}

	public void responseComplete() {
		getFacesContext().responseComplete();
	}

	/**
	 * Prefers the view root's locale; before a view exists it falls back to the locale the client
	 * sent. Example: a root set to German yields German even for an English request.
	 */
	public Locale getLocale() {
		UIViewRoot viewRoot = getViewRoot();

		if (viewRoot != null) {
			return viewRoot.getLocale();
		}

		return getExternalContext().getRequestLocale();
	}

	public String getMessage(String key) {
		return getMessage(getLocale(), key);
	}

	public String getMessage(String key, Object... arguments) {
		return getMessage(getLocale(), key, arguments);
	}

	public String getMessage(Locale locale, String key) {
		return MessageContext.getInstance().getMessage(locale, key);
	}

	public String getMessage(Locale locale, String key, Object... arguments) {
		return MessageContext.getInstance().getMessage(locale, key, arguments);
	}

	/**
	 * The looked-up text serves as both summary and detail of the message.
	 */
	public void addMessage(String clientId, FacesMessage.Severity severity, String key) {
		String text = getMessage(key);
		addMessage(clientId, new FacesMessage(severity, text, text));
	}

	/**
	 * The lone argument is wrapped in a one-element array, so it fills placeholder {0} exactly as
	 * the varargs form would.
	 */
	public void addMessage(String clientId, FacesMessage.Severity severity, String key, Object argument) {
		addMessage(clientId, severity, key, new Object[] { argument });
	}

	public void addMessage(String clientId, FacesMessage.Severity severity, String key, Object... arguments) {
		String text = getMessage(key, arguments);
		addMessage(clientId, new FacesMessage(severity, text, text));
	}

	public void addGlobalErrorMessage(String key) {
		addMessage(null, FacesMessage.SEVERITY_ERROR, key);
	}

	public void addGlobalErrorMessage(String key, Object argument) {
		addMessage(null, FacesMessage.SEVERITY_ERROR, key, argument);
	}

	public void addGlobalErrorMessage(String key, Object... arguments) {
		addMessage(null, FacesMessage.SEVERITY_ERROR, key, arguments);
	}

	public void addGlobalInfoMessage(String key) {
		addMessage(null, FacesMessage.SEVERITY_INFO, key);
	}

	public void addGlobalInfoMessage(String key, Object argument) {
		addMessage(null, FacesMessage.SEVERITY_INFO, key, argument);
	}

	public void addGlobalInfoMessage(String key, Object... arguments) {
		addMessage(null, FacesMessage.SEVERITY_INFO, key, arguments);
	}

	public void addComponentErrorMessage(String clientId, String key) {
		addMessage(clientId, FacesMessage.SEVERITY_ERROR, key);
	}

	public void addComponentErrorMessage(String clientId, String key, Object argument) {
		addMessage(clientId, FacesMessage.SEVERITY_ERROR, key, argument);
	}

	public void addComponentErrorMessage(String clientId, String key, Object... arguments) {
		addMessage(clientId, FacesMessage.SEVERITY_ERROR, key, arguments);
	}

	public void addComponentInfoMessage(String clientId, String key) {
		addMessage(clientId, FacesMessage.SEVERITY_INFO, key);
	}

	public void addComponentInfoMessage(String clientId, String key, Object argument) {
		addMessage(clientId, FacesMessage.SEVERITY_INFO, key, argument);
	}

	public void addComponentInfoMessage(String clientId, String key, Object... arguments) {
		addMessage(clientId, FacesMessage.SEVERITY_INFO, key, arguments);
	}

	public UIComponent matchComponentInViewRoot(String partialClientId) {
		return matchComponentInHierarchy(getViewRoot(), partialClientId);
	}

	/**
	 * Depth first from parent itself: the first component whose client id ends with
	 * partialClientId, or null.
	 */
	public UIComponent matchComponentInHierarchy(UIComponent parent, String partialClientId) {
		// The match is a plain string suffix test against the full client id: "trip" matches
		// "form:trip", and "form" matches the form itself when the search starts there.
		String clientId = parent.getClientId(getFacesContext());

		if (clientId != null && clientId.endsWith(partialClientId)) {
			return parent;
		}

		// Children are searched in list order, each subtree fully before the next sibling, so the
		// first hit in document order wins.
		for (UIComponent child : parent.getChildren()) {
			UIComponent match = matchComponentInHierarchy(child, partialClientId);

			if (match != null) {
				return match;
			}
		}

		return null;
	}

	public UIForm getParentForm(UIComponent uiComponent) {
		// Starts at the parent, so a form passed in is never its own result; climbing stops at the
		// first UIForm, or yields null at the top of the tree.
		UIComponent parent = uiComponent.getParent();

		while (parent != null && !(parent instanceof UIForm)) {
			parent = parent.getParent();
		}

		return (UIForm) parent;
	}

	public void removeParentFormFromComponentTree(UIComponent uiComponent) {
		UIForm form = getParentForm(uiComponent);

		if (form != null) {
			// Detaches the whole form, with all its descendants, from the child list of the
			// component that holds it; nothing happens when the component lies outside any form.
			form.getParent().getChildren().remove(form);
		}
	}

	public void removeChildrenFromComponentTree(String clientId) {
		// Uses the same suffix match as matchComponentInViewRoot, so only the first matching
		// component loses its children; no match leaves the tree unchanged.
		UIComponent component = matchComponentInViewRoot(clientId);

		if (component != null) {
			component.getChildren().clear();
		}
	}

	public void removeMessages(String clientId) {
		// Deletes through the iterator returned for this client id, which must support remove;
		// next is called before each remove because Iterator.remove needs a current element.
		for (Iterator<FacesMessage> i = getMessages(clientId); i.hasNext();) {
			i.next();
			i.remove();
		}
	}

	public void removeMessagesForImmediateComponents() {
		removeMessagesForImmediateComponents(getViewRoot());
	}

	public void removeMessagesForImmediateComponents(UIComponent uiComponent) {
		// Inputs and command components each carry their own immediate flag, so either interface
		// qualifies; the component's messages are dropped by its computed client id.
		if ((uiComponent instanceof EditableValueHolder && ((EditableValueHolder) uiComponent).isImmediate())
				|| (uiComponent instanceof ActionSource && ((ActionSource) uiComponent).isImmediate())) {
			removeMessages(uiComponent.getClientId(getFacesContext()));
		}

		// Descends into every child whether or not the parent was immediate, so immediate
		// components nested anywhere below are covered.
		for (UIComponent child : uiComponent.getChildren()) {
			removeMessagesForImmediateComponents(child);
		}
	}

	public void recreateComponentTree() {
		// Creating a fresh view for the same view id drops the current components along with their
		// submitted values and local state; the old root is simply replaced.
		String viewId = getViewRoot().getViewId();
		setViewRoot(getApplication().getViewHandler().createView(getFacesContext(), viewId));
	}

	public void resetView() {
		resetView(true);
	}

	public void resetView(boolean renderResponse) {
		recreateComponentTree();

		// Asks JSF to go to rendering after the current phase, so later validation and update
		// phases do not run against the freshly built tree.
		if (renderResponse) {
			renderResponse();
		}
	}

	public void navigate(String fromAction, String outcome) {
		getApplication().getNavigationHandler().handleNavigation(getFacesContext(), fromAction, outcome);
	}

	public void navigateTo(String outcome) {
		// Passes no from-action, so only navigation cases that name no action can match the
		// outcome.
		navigate(null, outcome);
	}

	public void registerPhaseListener(PhaseListener phaseListener) {
		// Adds to the application's default lifecycle, which all requests share, so the listener
		// runs for every later request until it is removed.
		LifecycleFactory lifecycleFactory = (LifecycleFactory) FactoryFinder.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
		lifecycleFactory.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE).addPhaseListener(phaseListener);
	}

	public String getRequestContextPath() {
		return getExternalContext().getRequestContextPath();
	}

	public Object getSession(boolean create) {
		return getExternalContext().getSession(create);
	}

	public String getRequestParameterFromMap(String name) {
		// The JSF request parameter map holds the first value of each parameter.
		return (String) getExternalContext().getRequestParameterMap().get(name);
	}

	public boolean getRequestParameterAsBool(String name, boolean defaultValue) {
		return BooleanHelper.toBoolean(getRequestParameterFromMap(name), defaultValue);
	}

	public int getRequestParameterAsInt(String name, int defaultValue) {
		return IntegerHelper.toInteger(getRequestParameterFromMap(name), defaultValue);
	}

	public long getRequestParameterAsLong(String name, long defaultValue) {
		try {
			// Long.parseLong rejects null as well as non-numeric text with NumberFormatException,
			// so a missing parameter and "Bergen" both yield the default.
			return Long.parseLong(getRequestParameterFromMap(name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * A bare name such as "portletPreference" stands for "#{portletPreference}".
	 */
	public Object resolveExpression(String elExpression) {
		// Only a leading "#{" counts as already wrapped; the result is requested as Object, so EL
		// returns the value without coercion.
		if (!elExpression.startsWith("#{")) {
			elExpression = "#{" + elExpression + "}";
		}

		FacesContext facesContext = getFacesContext();
		return facesContext.getApplication().evaluateExpressionGet(facesContext, elExpression, Object.class);
	}
}
