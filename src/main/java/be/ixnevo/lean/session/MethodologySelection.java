/*
 * Local contract for holding the id of the chosen methodology, with a removal hook.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface MethodologySelection {

	Long getMethodologyId();

	void setMethodologyId(Long methodologyId);

	void remove();

}
