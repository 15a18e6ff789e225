/*
 * Stand-in for the JSF portlet bridge's FacesContext, which no registry serves. It hands the work
 * on to Mojarra's FacesContext. Not part of the library's jar.
 */
package com.sun.faces.portlet;

import javax.faces.context.ExternalContext;
import javax.faces.lifecycle.Lifecycle;

public class FacesContextImpl extends com.sun.faces.context.FacesContextImpl {

	public FacesContextImpl(ExternalContext externalContext, Lifecycle lifecycle) {
		super(externalContext, lifecycle);
	}
}
