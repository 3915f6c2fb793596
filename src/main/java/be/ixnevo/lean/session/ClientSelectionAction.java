/*
 * Holds the id of the client chosen in this conversation. ClientRequestManagerAction reads it
 * through getClientId both in newInstance and in create.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("clientSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientSelectionAction implements ClientSelection {

	private Long clientId; // Unique ID of client object

	@In private EntityManager em;

	@Override
	public String selectClient(Client c) {
		// A null client clears the id but still returns "clientSelected".
		clientId = (c != null) ? Long.valueOf(c.getId()) : null;
		return "clientSelected"; // select view
	}
	
	public void unselect() {
		// Clears without returning an outcome, unlike selectClient(null).
		clientId = null;
	}
	
	@Remove @Destroy
	public void remove(){}

	public Long getClientId() {
		return clientId;
	}

	public void setClientId(Long clientId) {
		this.clientId = clientId;
	}
	
}
