/*
 * Local EJB view of the version-side client request manager: Manager operations plus the client
 * and item ids read by create.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequestState;

import javax.ejb.Local;

@Local
public interface ClientRequestFromVersionManager extends
		Manager<ClientRequestState> {

	Long getClientId();

	void setClientId(Long clientId);

	Long getItemId();

	void setItemId(Long itemId);

}
