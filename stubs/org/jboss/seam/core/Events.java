// Stands in for JBoss Seam 2's org.jboss.seam.core.Events (the built-in component "events").
package org.jboss.seam.core;

import host.Container;

public class Events {

	/** Calls every @Observer(type) method at once, through the component proxies. */
	public void raiseEvent(String type, Object... parameters) {
		Container.current().raiseEvent(type, parameters);
	}
}
