// Stands in for JBoss Seam 2's org.jboss.seam.faces.FacesMessages (the built-in component "facesMessages"):
// resolves keys in the bundle "messages" and adds the messages to the request's FacesContext.
package org.jboss.seam.faces;

import javax.faces.application.FacesMessage;
import javax.faces.application.FacesMessage.Severity;
import javax.faces.context.FacesContext;

import org.jboss.seam.core.Interpolator;

import host.Container;

public class FacesMessages {

	public void add(String messageTemplate, Object... params) {
		addMessage(null, FacesMessage.SEVERITY_INFO, messageTemplate, params);
	}

	public void addFromResourceBundle(String key, Object... params) {
		addFromResourceBundle(FacesMessage.SEVERITY_INFO, key, params);
	}

	public void addFromResourceBundle(Severity severity, String key, Object... params) {
		addMessage(null, severity, Container.current().getMessages().get(key), params);
	}

	/** A message for the input field with the given id. */
	public void addToControlFromResourceBundle(String id, String key, Object... params) {
		addMessage(id, FacesMessage.SEVERITY_INFO, Container.current().getMessages().get(key), params);
	}

	private void addMessage(String clientId, Severity severity, String template, Object... params) {
		String text = Interpolator.instance().interpolate(template, params);
		FacesContext.getCurrentInstance().addMessage(clientId, new FacesMessage(severity, text, null));
	}
}
