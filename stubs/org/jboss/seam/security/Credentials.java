// Stands in for JBoss Seam 2's org.jboss.seam.security.Credentials (the built-in component "credentials"),
// filled by the login page (here: a request script).
package org.jboss.seam.security;

public class Credentials {

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
