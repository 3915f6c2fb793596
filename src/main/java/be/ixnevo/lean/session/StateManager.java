/*
 * Manager contract for State entities that adds moving a state up or down in its order and reading
 * the previous and next state.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.State;

import javax.ejb.Local;

@Local
public interface StateManager extends Manager<State> {
	
	public void up();
	
	public void down();
	
	public State getPrevious();
	
	public State getNext();

}
