/*
 * Local manager contract for client events, with no members beyond the generic manager.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientEvent;

import javax.ejb.Local;

@Local
public interface ClientEventManager extends Manager<ClientEvent> {

}
