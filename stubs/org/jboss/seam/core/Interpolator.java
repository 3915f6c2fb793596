// Stands in for JBoss Seam 2's org.jboss.seam.core.Interpolator: applies parameters as MessageFormat does.
package org.jboss.seam.core;

import java.text.MessageFormat;

import host.Container;

public class Interpolator {

	public static Interpolator instance() {
		return new Interpolator();
	}

	public String interpolate(String string, Object... params) {
		if (string == null || params == null || params.length == 0) {
			return string;
		}
		return new MessageFormat(string, Container.current().getLocale()).format(params);
	}
}
