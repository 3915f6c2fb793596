// Stands in for JBoss Seam 2's org.jboss.seam.international.LocaleSelector (the built-in component
// "localeSelector"): its locale is the one of the bundle "messages".
package org.jboss.seam.international;

import java.util.Locale;

import javax.faces.context.FacesContext;

public class LocaleSelector {

	private Locale locale;

	public LocaleSelector(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/** Makes the locale the one of the current view. */
	public void select() {
		FacesContext.getCurrentInstance().getViewRoot().setLocale(locale);
	}
}
