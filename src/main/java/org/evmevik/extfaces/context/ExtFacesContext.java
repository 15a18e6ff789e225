/*
 * Declares a facade over JSF's FacesContext that adds shortcuts for localized messages, component
 * lookup and tree pruning, view resets, navigation, phase listener registration and typed request
 * parameters. Callers reach it through the static getInstance, which hands out one shared object,
 * by default an ExtFacesContextImpl. setInstance swaps that object for every later caller. Message
 * methods come in three shapes per severity and scope: key only, one argument, and varargs. All of
 * them end in the same lookup by key and locale.
 */
package org.evmevik.extfaces.context;

import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseListener;

import org.evmevik.extfaces.context.impl.ExtFacesContextImpl;

public abstract class ExtFacesContext extends FacesContext {

	abstract public void addComponentErrorMessage(String clientId, String key);

	abstract public void addComponentErrorMessage(String clientId, String key, Object argument);

	/**
	 * With both overloads present, a call with one non-array argument binds to the single-Object
	 * form, which the default implementation wraps into a one-element array so that it fills
	 * placeholder {0}.
	 */
	abstract public void addComponentErrorMessage(String clientId, String key, Object... arguments);

	abstract public void addComponentInfoMessage(String clientId, String key);

	abstract public void addComponentInfoMessage(String clientId, String key, Object argument);

	abstract public void addComponentInfoMessage(String clientId, String key, Object... arguments);

	abstract public void addGlobalErrorMessage(String key);

	abstract public void addGlobalErrorMessage(String key, Object argument);

	abstract public void addGlobalErrorMessage(String key, Object... arguments);

	abstract public void addGlobalInfoMessage(String key);

	abstract public void addGlobalInfoMessage(String key, Object argument);

	abstract public void addGlobalInfoMessage(String key, Object... arguments);

	/**
	 * Global and component messages differ only in the client id passed here; null makes the
	 * message global, not tied to any component.
	 */
	abstract public void addMessage(String clientId, FacesMessage.Severity severity, String key);

	abstract public void addMessage(String clientId, FacesMessage.Severity severity, String key, Object argument);

	abstract public void addMessage(String clientId, FacesMessage.Severity severity, String key, Object... arguments);

	abstract public FacesContext getFacesContext();

	abstract public Locale getLocale();

	abstract public String getMessage(String key);

	abstract public String getMessage(String key, Object... arguments);

	abstract public String getMessage(Locale locale, String key);

	abstract public String getMessage(Locale locale, String key, Object... arguments);

	abstract public UIForm getParentForm(UIComponent uiComponent);

	abstract public String getRequestContextPath();

	abstract public boolean getRequestParameterAsBool(String name, boolean defaultValue);

	abstract public int getRequestParameterAsInt(String name, int defaultValue);

	abstract public long getRequestParameterAsLong(String name, long defaultValue);

	abstract public String getRequestParameterFromMap(String name);

	abstract public Object getSession(boolean create);

	abstract public UIComponent matchComponentInHierarchy(UIComponent parent, String partialClientId);

	abstract public UIComponent matchComponentInViewRoot(String partialClientId);

	abstract public void navigate(String fromAction, String outcome);

	abstract public void navigateTo(String outcome);

	abstract public void recreateComponentTree();

	abstract public void registerPhaseListener(PhaseListener phaseListener);

	abstract public void removeChildrenFromComponentTree(String clientId);

	abstract public void removeMessages(String clientId);

	abstract public void removeMessagesForImmediateComponents();

	abstract public void removeMessagesForImmediateComponents(UIComponent uiComponent);

	abstract public void removeParentFormFromComponentTree(UIComponent uiComponent);

	abstract public void resetView();

	abstract public void resetView(boolean renderResponse);

	abstract public Object resolveExpression(String elExpression);

	/**
	 * Created eagerly when the class loads, so a default exists before any caller asks; because
	 * the field is static, a replacement via setInstance affects every user of this class.
	 */
	private static ExtFacesContext _extFacesContext = new ExtFacesContextImpl();

	public static ExtFacesContext getInstance() {
		return _extFacesContext;
	}

	public static void setInstance(ExtFacesContext extFacesContext) {
		ExtFacesContext._extFacesContext = extFacesContext;
	}

}
