/*
 * Builds a message by taking the template for a key from the injected messages map and filling in
 * the parameters with Seam's Interpolator.
 */
package be.ixnevo.lean.session;

import java.util.Map;

import javax.ejb.Stateless;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.Interpolator;

@Stateless
@Name("messageBuilder")
public class MessageBuilderImpl implements MessageBuilder {

	@In
	Map<String, String> messages;

	@Override
	public String getMessage(String key, Object... params) {
		// A key absent from the map hands a null template to the interpolator.
		return Interpolator.instance().interpolate(messages.get(key), params);
	}
}
