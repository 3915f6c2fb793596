/*
 * Local EJB view of the project-side client request manager: the generic Manager operations plus
 * the client and item ids used when creating a request.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequestState;

import javax.ejb.Local;

@Local
public interface ClientRequestFromProjectManager extends
		Manager<ClientRequestState> {

	Long getClientId();

	void setClientId(Long clientId);

	Long getItemId();

	void setItemId(Long itemId);

}
