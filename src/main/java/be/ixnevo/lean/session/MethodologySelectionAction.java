/*
 * Stores the selected methodology id in a stateful bean for one conversation. LaneManagerAction
 * reads it when creating a lane.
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

@Name("methodologySelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class MethodologySelectionAction implements MethodologySelection {

	/**
	 * Null until set; LaneManagerAction.create treats null or non-positive values as no selection.
	 */
	private Long methodologyId;

	@In
	private EntityManager em;

	public MethodologySelectionAction() {
	}

	@Override
	public Long getMethodologyId() {
		return methodologyId;
	}

	@Override
	public void setMethodologyId(Long methodologyId) {
		this.methodologyId = methodologyId;
	}

	/**
	 * EJB remove method and Seam destroy callback together, so the bean is discarded with the
	 * conversation.
	 */
	@Override
	@Remove
	@Destroy
	public void remove() {
	}
}
