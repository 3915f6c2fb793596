/*
 * Local manager contract for client request states reached from an item.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequestState;

import javax.ejb.Local;

@Local
public interface ClientRequestFromItemManager extends Manager<ClientRequestState> {
}
