/*
 * Contract for the client detail view: the current client, that client's request states, and edit,
 * save, cancel and remove actions.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.ClientRequestState;

import java.util.List;

public interface ClientDetailsManager {

    public List<ClientRequestState> getClientRequestStates();

    public String getAction();

    public String edit();

    public void save();

    public void cancel();

    public void remove();

    public Client getCurrent();

    public void setCurrent(Client current);

}
