/*
 * Local EJB view of the conversation's chosen client request id: select it and get a navigation
 * outcome, read or set the id, or end the bean.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequest;

import javax.ejb.Local;

@Local
public interface ClientRequestSelection {
	
	String selectClientRequest(ClientRequest cr);

	Long getClientRequestId();

	void setClientRequestId(Long clientRequestId);

	public void remove();
}
