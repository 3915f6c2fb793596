/*
 * Connects the locales configured in the JSF application with Seam's LocaleSelector. Listing and
 * lookup read the Faces application's supported locales on each call, names are given in each
 * locale's own language, and selection goes through the selector.
 */
package be.ixnevo.lean.session;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.ejb.Stateless;
import javax.faces.context.FacesContext;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.international.LocaleSelector;

@Name("localeSupport")
@Stateless
public class LocaleSupportImpl implements LocaleSupport {

	@In(create = true)
	private LocaleSelector localeSelector;

	public LocaleSupportImpl() {
	}

	@Override
	public String getName(Locale l) {
		// A null locale gets the fixed label "Unknown"; otherwise French, for example, is named
		// "français".
		if (l == null)
			return "Unknown";
		else
			return l.getDisplayName(l);
	}

	@Override
	public void select(Locale l) {
		// The locale is set before select() so that select applies the new value.
		localeSelector.setLocale(l);
		localeSelector.select();
	}

	@Override
	public List<Locale> getSupportedLocales() {
		// Copies the iterator into a fresh list on each call; with no supported locales
		// configured, the list is empty.
		Iterator<Locale> it = FacesContext.getCurrentInstance().getApplication().getSupportedLocales();
		List<Locale> supported = new LinkedList<Locale>();
		while (it.hasNext())
			supported.add(it.next());
		return supported;
	}

	@Override
	public Locale getLocale(String language) {
		Iterator<Locale> it = FacesContext.getCurrentInstance().getApplication().getSupportedLocales();
		while (it.hasNext()) {
			Locale l = it.next();
			if (l.getLanguage().equals(language))
				return l;
		}
		return null;
	}
}
