// Stands in for JBoss Seam 2's org.jboss.seam.security.Identity (the built-in component "identity");
// the code only reads its credentials.
package org.jboss.seam.security;

public class Identity {

	private final Credentials credentials;

	public Identity(Credentials credentials) {
		this.credentials = credentials;
	}

	public Credentials getCredentials() {
		return credentials;
	}
}
