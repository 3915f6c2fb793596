// Stands in for JBoss Seam 2's org.jboss.seam.ScopeType: the contexts a component or an outjected value lives in.
package org.jboss.seam;

public enum ScopeType {
	STATELESS, EVENT, CONVERSATION, SESSION, APPLICATION,
	/** The default of @Out: the scope of the component that outjects. */
	UNSPECIFIED
}
