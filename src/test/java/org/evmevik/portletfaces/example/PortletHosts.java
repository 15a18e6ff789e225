/*
 * Supplies the container side that the example and the tests share. Loading the class runs the
 * static block, so JSF is configured once, before any factory lookup below, and its application
 * attributes land on the one shared portlet context. Each request is built with newRenderRequest
 * or newActionRequest, opened by startRequest and closed by endRequest, both using the default
 * lifecycle.
 */
package org.evmevik.portletfaces.example;

import com.liferay.portal.model.Portlet;
import com.liferay.portal.theme.ThemeDisplay;

import java.util.Arrays;
import java.util.Enumeration;

import javax.faces.FactoryFinder;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.WindowState;
import javax.servlet.ServletContextEvent;

import org.evmevik.portletfaces.portal.Portal;
import org.springframework.mock.web.MockServletContext;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockPortalContext;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletResponse;
import org.springframework.mock.web.portlet.MockRenderRequest;

import com.sun.faces.config.ConfigureListener;

/**
 * The hosts' part, shared by the example and the tests: JSF (Mojarra) booted once over a mock
 * servlet context, a mock portlet container whose portal knows the pop_up window state, and for
 * each request the portal's attributes and the FacesContext from the configured factory.
 */
public class PortletHosts {

	/**
	 * The window states listed here are the ones the portal reports as supported; pop_up is added
	 * to the standard three.
	 */
	public static final MockPortalContext PORTAL_CONTEXT = new MockPortalContext(
			Arrays.asList(PortletMode.VIEW, PortletMode.EDIT, PortletMode.HELP),
			Arrays.asList(WindowState.NORMAL, WindowState.MAXIMIZED, WindowState.MINIMIZED, new WindowState("pop_up")));

	public static final MockPortletContext PORTLET_CONTEXT = new MockPortletContext();

	static {
		MockServletContext servletContext = new MockServletContext();
		// Tells Mojarra which EL ExpressionFactory class to load.
		servletContext.addInitParameter("com.sun.faces.expressionFactory", "com.sun.el.ExpressionFactoryImpl");
		// Runs Mojarra's startup by hand, as a servlet container would. It reads the faces
		// configuration, sets up the factories that FactoryFinder hands out, and stores
		// application objects as servlet-context attributes.
		new ConfigureListener().contextInitialized(new ServletContextEvent(servletContext));

		// Every FacesContext here is built over PORTLET_CONTEXT, so the attributes Mojarra put on
		// the servlet context are copied across; any set on it later would not be.
		for (Enumeration<String> names = servletContext.getAttributeNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			PORTLET_CONTEXT.setAttribute(name, servletContext.getAttribute(name));
		}
	}

	public static MockRenderRequest newRenderRequest() {
		return new MockRenderRequest(PORTAL_CONTEXT, PORTLET_CONTEXT);
	}

	public static MockActionRequest newActionRequest() {
		return new MockActionRequest(PORTAL_CONTEXT, PORTLET_CONTEXT);
	}

	public static Lifecycle getLifecycle() {
		LifecycleFactory lifecycleFactory = (LifecycleFactory) FactoryFinder.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
		return lifecycleFactory.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE);
	}

	/**
	 * As the portal, the portlet container and the bridge do at the start of a portlet request.
	 */
	public static FacesContext startRequest(PortletRequest request, MockPortletResponse response, ThemeDisplay themeDisplay, Portlet portlet) {
		Portal.putOn(request, themeDisplay, portlet);
		// Sets the portlet config under its standard attribute name, with the portlet's name
		// ("trips" in the example).
		request.setAttribute("javax.portlet.config", new MockPortletConfig(PORTLET_CONTEXT, portlet.getPortletName()));
		// For portletId "trips_WAR_tripsportlet", the namespace is "_trips_WAR_tripsportlet_".
		response.setNamespace("_" + portlet.getPortletId() + "_");
		FacesContextFactory facesContextFactory = (FacesContextFactory) FactoryFinder.getFactory(FactoryFinder.FACES_CONTEXT_FACTORY);
		// The context is built last, once the request carries the portal attributes and the
		// response its namespace, from whatever factory the startup configured.
		return facesContextFactory.getFacesContext(PORTLET_CONTEXT, request, response, getLifecycle());
	}

	/**
	 * As the JSF lifecycle does after its last phase: the phase listeners' afterPhase, then the
	 * release of the FacesContext.
	 */
	public static void endRequest(FacesContext facesContext) {
		// Only listeners for ANY_PHASE or RENDER_RESPONSE are told, each with its own
		// RENDER_RESPONSE event; beforePhase is never called here.
		for (PhaseListener phaseListener : getLifecycle().getPhaseListeners()) {
			if (phaseListener.getPhaseId() == PhaseId.ANY_PHASE || phaseListener.getPhaseId() == PhaseId.RENDER_RESPONSE) {
				phaseListener.afterPhase(new PhaseEvent(facesContext, PhaseId.RENDER_RESPONSE, getLifecycle()));
			}
		}
		// Released only after the listeners, so they still see a live context; the context must
		// not be used after this.
		facesContext.release();
	}
}
