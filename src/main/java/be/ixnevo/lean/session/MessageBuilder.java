/*
 * Local contract for building a message text from a resource key and parameters.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface MessageBuilder {

	String getMessage(String messageKey, Object... parameters);

}
