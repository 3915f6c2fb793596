/*
 * Conversation-scoped manager for events recorded on a client. New events start empty. On create,
 * the event is attached to the client chosen in clientSelection before it is persisted. The
 * selected event comes from the shared factories component.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.ClientEvent;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("ceFromClientManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientEventManagerAction extends AbstractManager<ClientEvent> implements ClientEventManager {

    @In
    private ClientSelection clientSelection;

    @In(create = true) private Factories factories;

    @Override
    protected ClientEvent newInstance() {
        return new ClientEvent();
    }

    @Override
    public ClientEvent getSelected() {
        return factories.getClientEventSelected();
    }

    @Override
    public String getManagedEntityName() {
        return "ClientEvent";
    }

    /**
     * Replaces the inherited create without calling it. It persists directly, raises
     * "ClientEventChanged" and leaves edit mode by clearing action. clientSelection must hold an
     * id.
     */
    @Override
    public void create() {
        Long clientId = clientSelection.getClientId();
        current.setClient(em.find(Client.class, clientId));
        em.persist(current);
        events.raiseEvent(getManagedEntityName() + "Changed");
        action = null;
    }
}
