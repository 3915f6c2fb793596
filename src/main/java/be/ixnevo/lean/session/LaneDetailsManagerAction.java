/*
 * Edits the lane chosen in factories. edit sets action to "EDIT" and outjects the lane as current.
 * save merges it, clears action and raises "LaneChanged". cancel clears action and selects the
 * lane from factories again.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Lane;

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

@Name("laneDetailsManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class LaneDetailsManagerAction implements LaneDetailsManager {

	/**
	 * Outjected after each call so pages can read the lane; required=false allows it to be null.
	 */
	@Out(required =false) private Lane current;

	private String action;

	@In(create = true)
	private Factories factories;

	@In private EntityManager em; 

	@In private Events events; 

	public String getManagedEntityName() {
		return "Lane";
	}

	private Lane getSelected() {
		return factories.getLaneSelected();
	}
	
	public String edit() {
		action = "EDIT";
		return select(getSelected());
	}

	private String select(Lane s) {
		current = s;
		return "laneSelected";
	}

	public void save() {
		// The managed copy that merge returns is discarded, so current stays the instance that was
		// edited.
		em.merge(current);
		action = null;
		events.raiseEvent(getManagedEntityName() + "Changed");
		// Selecting again re-outjects current; the outcome string is ignored here.
		select(current);
	}

	public void cancel() {
		action = null;
		select(getSelected());
	}

	public String getAction() {
		return action;
	}

	@Remove @Destroy
	public void remove() {
	}

}
