/*
 * Holds no state of its own; all work is delegated to the PortletFacesContext singleton.
 */
package org.evmevik.portletfaces.context.impl;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import org.evmevik.portletfaces.context.PortletFacesContext;

/**
 * Runs PortletFacesContext.postLifecycleCleanup after each phase, so that no request sees the
 * previous request's cached liferay bean.
 */
public class PostLifecycleCleanupPhaseListener implements PhaseListener {

	/**
	 * Phase listeners are Serializable in JSF, hence the version id.
	 */
	private static final long serialVersionUID = 1L;

	public void afterPhase(PhaseEvent phaseEvent) {
		PortletFacesContext.getInstance().postLifecycleCleanup();
	}

	/**
	 * Nothing needs to happen before a phase; the cache is cleared only once a phase has finished.
	 */
	public void beforePhase(PhaseEvent phaseEvent) {
	}

	public PhaseId getPhaseId() {
		return PhaseId.ANY_PHASE;
	}
}
