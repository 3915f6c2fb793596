// Stands in for JBoss Seam 2's org.jboss.seam.log.Log (set in @Logger fields): writes to standard error.
package org.jboss.seam.log;

/**
 * Drops every params argument, unlike Seam's Log, which interpolates them into messages.
 */
public class Log {

	private final String category;

	public Log(String category) {
		this.category = category;
	}

	public void info(Object message, Object... params) {
		write("INFO", message, null);
	}

	public void warn(Object message, Object... params) {
		write("WARN", message, null);
	}

	public void warn(Object message, Throwable t, Object... params) {
		write("WARN", message, t);
	}

	public void error(Object message, Object... params) {
		write("ERROR", message, null);
	}

	public void error(Object message, Throwable t, Object... params) {
		write("ERROR", message, t);
	}

	private void write(String level, Object message, Throwable t) {
		System.err.println(level + " [" + category + "] " + message + (t == null ? "" : ": " + t));
	}
}
