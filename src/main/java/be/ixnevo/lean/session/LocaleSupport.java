/*
 * Contract for naming, listing, looking up and selecting the locales the user interface supports.
 */
package be.ixnevo.lean.session;

import java.util.List;
import java.util.Locale;

public interface LocaleSupport {

	String getName(Locale l);

	void select(Locale l);

	List<Locale> getSupportedLocales();

	Locale getLocale(String language);

}
