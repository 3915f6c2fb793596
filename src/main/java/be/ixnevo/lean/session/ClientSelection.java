/*
 * Local EJB view of the conversation's chosen client id, with select, clear, accessors and remove.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;

import javax.ejb.Local;

@Local
public interface ClientSelection {

	String selectClient(Client c);

	void unselect();

	Long getClientId();

	void setClientId(Long clientId);

	public void remove();
}
