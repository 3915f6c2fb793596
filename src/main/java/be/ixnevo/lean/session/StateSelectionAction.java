/*
 * Keeps the chosen State for the conversation. selectState outjects the State itself as
 * selectedState, sets stateId to its id and returns the stateSelected outcome. stateId can also be
 * set through its setter; it is what other components read, such as the state manager's
 * getSelected.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.State;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Name("stateSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class StateSelectionAction implements StateSelection {

	/**
	 * Not required, so outjection still works before any state has been chosen, while
	 * selectedState is null.
	 */
	@Out(required = false)
	protected State selectedState;

	@In(required=true)
    private Person person;
    
	Long stateId;

	@In
	private FacesMessages facesMessages;

    @In
    private EntityManager em;

    public String selectState(State s) {
		this.selectedState = s;
		this.stateId = s.getId();
        return "stateSelected";
	}

   @Remove @Destroy
   public void remove() {
	   
   }

	public Long getStateId() {
		return stateId;
	}

	public void setStateId(Long stateId) {
		this.stateId = stateId;
	}
}
