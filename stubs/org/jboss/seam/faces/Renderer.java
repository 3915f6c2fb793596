// Stands in for JBoss Seam 2's org.jboss.seam.faces.Renderer (the built-in component "renderer"):
// mail rendering and sending is the host's work; here it prints the view id and sends nothing.
package org.jboss.seam.faces;

import host.Container;

public class Renderer {

	public void render(String viewId) {
		Container.current().getOut().println("renderer: " + viewId + " (not sent)");
	}
}
