/*
 * Stores the selected lane id in a stateful bean for the length of one conversation, so separate
 * requests share the same choice.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("laneSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class LaneSelectionAction implements LaneSelection {

	/**
	 * Null until a caller sets it; any value is accepted.
	 */
	private Long laneId;

	@In
	private EntityManager em;

	public LaneSelectionAction() {
	}

	@Override
	public Long getLaneId() {
		return laneId;
	}

	@Override
	public void setLaneId(Long laneId) {
		this.laneId = laneId;
	}

	/**
	 * Acts as both the EJB remove method and the Seam destroy callback, so the bean is discarded
	 * when the conversation ends.
	 */
	@Override
	@Remove
	@Destroy
	public void remove() {
	}
}
