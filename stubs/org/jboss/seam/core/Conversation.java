// Stands in for JBoss Seam 2's org.jboss.seam.core.Conversation (the built-in component "conversation").
// A script run has one conversation, long-running from the start.
package org.jboss.seam.core;

public class Conversation {

	private final String id;
	private String description;

	public Conversation(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** Joins the conversation of the run, which is already long-running. */
	public void begin() {
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
