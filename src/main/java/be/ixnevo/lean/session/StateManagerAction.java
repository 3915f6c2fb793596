/*
 * Manages the States of the lane chosen in laneSelection through AbstractManager. A new state is
 * numbered after the lane's highest order. up() and down() swap a state's order with its
 * neighbour's in the same lane and raise StateChanged when a swap happens. getSelected loads the
 * state whose id stateSelection holds, and getNext and getPrevious start from that state.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Lane;
import be.ixnevo.lean.entity.State;

import java.util.List;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Name("stateManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class StateManagerAction extends AbstractManager<State> implements StateManager {
	
	@In(create=true)
	private LaneSelection laneSelection;

	@In(create=true)
	private StateSelection stateSelection;

	@In(create=true)
	private Factories factories;

	@In
	private FacesMessages facesMessages;

	@In(create = true)
	private Utilities utilities;


	public String getManagedEntityName() {
		return "State";
	}
	
	/**
	 * Reads the selected lane's highest order through a named query. An empty result or a null
	 * first value yields 0.
	 */
	@SuppressWarnings("unchecked")
	private int getMaxOrder(){
		int maxOrder;
		
		List results = em.createNamedQuery("State.findMaxOrder")
					  .setParameter("laneId", laneSelection.getLaneId())
					  .getResultList();
		if (results != null && !results.isEmpty() && results.get(0) != null) {
			maxOrder = ((Integer) results.get(0)).intValue();
		} else {
			maxOrder = 0;
		}
		
		return maxOrder;
		
	}
	
	@SuppressWarnings("unchecked") 
	private State getStateByOrder(int order) {
		List<State> states = em.createNamedQuery("State.findByOrder")
							   .setParameter("order", order)
							   .setParameter("laneId", laneSelection.getLaneId())
							   .getResultList();
		if (states != null && !states.isEmpty()) {
			return states.get(0);
		} else {
			return null;
		}
					   					   
	}
	
	@Override
    protected State newInstance() {
    	State state = new State();
    	// For example, a highest order of 3 makes the new state 4, and a lane with no order yields
    	// 1.
    	state.setOrder(getMaxOrder() + 1);
    	state.setDisplayedOnBoard(true);
    	state.setMaxItems(5);
    	return state;
    }
    
    public State getSelected() {
		return em.find(State.class, stateSelection.getStateId());
	}

    
    public void up() {
    	// The state to move comes from Factories, not from getSelected().
    	State state = factories.getStateSelected();
    	State upState = getStateByOrder(state.getOrder()-1);
    	// With no state one order above, only a message is added and no orders change.
    	if (upState == null) {
    		 facesMessages.addFromResourceBundle("message_stateNotGoingHigher", new Object[0]);
    	} else {
    		// Swap orders...
    		upState.setOrder(state.getOrder());
    		em.merge(upState);
    		
    		state.setOrder(state.getOrder()-1);
    		em.merge(state);
    		events.raiseEvent(getManagedEntityName()+"Changed");
    	}	
    }
    
    public void down() {
    	State state = factories.getStateSelected();
    	// Mirror of up(): the neighbour is the state one order below, and when none exists the
    	// state is already last in its lane.
    	State downState = getStateByOrder(state.getOrder()+1);
    	if (downState == null) {
    		 facesMessages.addFromResourceBundle("message_stateNotGoingLower", new Object[0]);
    	} else {
    		// Swap orders...
    		downState.setOrder(state.getOrder());
    		em.merge(downState);
    		
    		state.setOrder(state.getOrder()+1);
    		em.merge(state);
    		events.raiseEvent(getManagedEntityName()+"Changed");
    	}	
    }
    
	@Override
	public void create() {
		Long laneId = laneSelection.getLaneId(); 
		// A null, zero or negative lane id leaves the state without a lane. The lane is set before
		// the inherited create runs.
		Lane lane = (laneId != null && laneId > 0) ? em.find(Lane.class, laneId) : null;
		current.setLane(lane);
	
		super.create();
	}

	public State  getNext() {
		return utilities.getNextState(getSelected());
	}

	@SuppressWarnings("unchecked")
	public State getPrevious() {
		// Returns whatever the named query yields first for the selected state's id, or null when
		// it returns nothing.
		List<State> results = em.createNamedQuery("State.findPrevious")
			  .setParameter("stateId", getSelected().getId())
			  .getResultList();					   
		if (results != null && !results.isEmpty()) {
			return results.get(0);
		} else {
			return null;
		}			
	}
}
