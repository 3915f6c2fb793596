/*
 * Holds the client chosen in ClientSelection for the client page, loading it lazily and reloading it
 * when the selected id changes. Editing sets action to "EDIT", and save or cancel set it back to
 * null. Save merges the client and raises "ClientChanged", while cancel reloads the client from the
 * database. getClientRequestStates lists the current state of each non-dismissed request of the
 * client.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.ClientRequestState;

import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Events;

@Name("clientDetailsManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientDetailsManagerAction implements ClientDetailsManager {

	private Client current;

	private String action;

	@In(create = true)
	private ClientSelection clientSelection;

	@In
	private EntityManager em;

	@In
	private Events events;

	public String getManagedEntityName() {
		return "Client";
	}

	public List<ClientRequestState> getClientRequestStates() {
		return em.createNamedQuery("ClientRequestState.findByClient")
				.setParameter("clientId", getCurrent().getId()).getResultList();
	}

	public String edit() {
		// getCurrent first: loading a newly selected client clears the action.
		Client c = getCurrent();
		action = "EDIT";
		return select(c);
	}

	private String select(Client c) {
		current = c;
		return "clientSelected";
	}

	public void save() {
		em.merge(current);
		action = null;
		events.raiseEvent(getManagedEntityName() + "Changed");
		select(current);
	}

	public void cancel() {
		// Reloading drops unsaved edits held in current and clears the action.
		initCurrent();
		select(current);
	}

	public Client getCurrent() {
		// The client is reloaded when none is loaded yet or it no longer matches the id held by
		// clientSelection.
		if (current == null
				|| current.getId() != clientSelection.getClientId()) {
			initCurrent();
		}
		return current;
	}

	private void initCurrent() {
		current = em.find(Client.class, clientSelection.getClientId());
		action = null;
	}

	public void setCurrent(Client current) {
		this.current = current;
	}

	public String getAction() {
		return action;
	}

	@Remove
	@Destroy
	public void remove() {
	}

}
