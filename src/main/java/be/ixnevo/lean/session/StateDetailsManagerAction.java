/*
 * Edits a single State within a conversation. edit() and cancel() load the state from Factories
 * and outject it as current. save() merges the edited entity, leaves edit mode and raises a change
 * event. The action field holds EDIT while editing and null otherwise, and a page can read it
 * through getAction.
 */
package be.ixnevo.lean.session;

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
import org.jboss.seam.core.Events;

@Name("stateDetailsManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class StateDetailsManagerAction implements StateDetailsManager {

    @Out(required=false)
    private State current;

	private String action;

	@In(create=true)
	private Factories factories;

	@In
	private EntityManager em;
	
	@In
	private Events events;

	public String getManagedEntityName() {
		return "State";
	}

    private State getSelected() {
		return factories.getState();
	}
	
	public String edit() {
		action = "EDIT";
        // Returns the stateSelected outcome for navigation.
        return select(getSelected()); // avoiding detached entity in case of cancel
	}

    private String select(State s) {
        this.current = s;
        return "stateSelected";
    }

    public void save() {
        // Merging writes the edits of current, which may be detached, into the persistence
        // context.
        em.merge(current);
        action = null;
        // The event name is built from the entity name, giving StateChanged.
        events.raiseEvent(getManagedEntityName()+"Changed");
        select(current);
	}

	public void cancel() {
        action = null;
        // Discards unsaved edits by reselecting the state from Factories instead of keeping the
        // edited instance.
        select(getSelected()); // avoiding detached entity in case of cancel
	}

	public String getAction() {
		return action;
	}

   @Remove @Destroy
   public void remove() {

   }
}
