// Stands in for JBoss Seam 2's org.jboss.seam.web.ServletContexts: gives the current (mock) HTTP request.
package org.jboss.seam.web;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

public class ServletContexts {

	public static ServletContexts instance() {
		return new ServletContexts();
	}

	public HttpServletRequest getRequest() {
		return (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
	}
}
