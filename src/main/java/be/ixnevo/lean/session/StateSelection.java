/*
 * Local contract holding the id of the chosen State and offering a way to pick a State object
 * directly.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.State;

import javax.ejb.Local;

@Local
public interface StateSelection {

	public String selectState(State s);

	public void remove();
	
	public Long getStateId();
	public void setStateId(Long stateId);

}
