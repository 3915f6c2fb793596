/*
 * Keeps, for one conversation, the id of the chosen client request. Selecting stores the request's
 * id, or null for a null request, and always returns the outcome "crSelected".
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequest;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("crSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientRequestSelectionAction implements ClientRequestSelection {

	/**
	 * Only the id is held, so the stored value keeps no entity reference across requests.
	 */
	private Long clientRequestId;

	@In private EntityManager em;

	@Override
	public String selectClientRequest(ClientRequest cr) {
		if (cr != null) {
			clientRequestId = cr.getId();
		} else {
			clientRequestId = null;
		}
		// Returned for null too, so clearing the selection still leads to the same outcome.
		return "crSelected"; // select view
	}
	
	@Remove @Destroy
	public void remove(){}
	
	public Long getClientRequestId() {
		return clientRequestId;
	}

	public void setClientRequestId(Long clientRequestId) {
		this.clientRequestId = clientRequestId;
	}
	
}
