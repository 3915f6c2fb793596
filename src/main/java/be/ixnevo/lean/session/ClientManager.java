/*
 * Local manager contract for clients, adding request counts and a create-then-edit step.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;

import javax.ejb.Local;

@Local
public interface ClientManager extends Manager<Client> {

    int getNbrPendingRequests(Client client);

    int getNbrActiveRequests(Client client);

    String createAndEdit();
}
