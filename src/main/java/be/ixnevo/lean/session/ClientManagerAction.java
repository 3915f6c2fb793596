/*
 * Conversation-scoped manager for the project's clients. Creating a client also persists a new Grp
 * for it and ties it to the injected project. createAndEdit chains creation, selection in
 * clientSelection and the detail editor's edit, and returns that editor's outcome. Two named count
 * queries report a client's pending and active requests.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.Grp;
import be.ixnevo.lean.entity.Project;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Name("clientManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientManagerAction extends AbstractManager<Client> implements ClientManager {

    @In
    private FacesMessages facesMessages;

    @In
    private Project project;

    @In(create = true)
    private ClientSelection clientSelection;

    @In(create = true)
    private ClientDetailsManager clientDetailsManager;

    @In(create = true)
    private Factories factories;

    @Override
    public String getManagedEntityName() {
        return "Client";
    }

    @Override
    protected Client newInstance() {
        return new Client();
    }

    @Override
    public Client getSelected() {
        return factories.getClientSelected();
    }

    @Override
    public String createAndEdit() {
        // A missing short name is stored as an empty string before creation.
        if (current.getShortName() == null) {
            current.setShortName("");
        }
        create();
        // The freshly created client is selected first, so the detail editor opens on it.
        clientSelection.selectClient(current);
        return clientDetailsManager.edit();
    }

    @Override
    public void create() {
        // Each client gets its own new Grp, persisted before it is assigned.
        Grp group = new Grp();
        em.persist(group);
        current.setGrp(group);
        current.setProject(project);
        super.create();
    }

    @Override
    public int getNbrPendingRequests(Client client) {
        // The count query yields a Long, which is narrowed to int by intValue.
        return ((Long) em.createNamedQuery("ClientRequestState.getNbrPendingByClient").setParameter("clientId", client.getId()).getSingleResult()).intValue();
    }

    @Override
    public int getNbrActiveRequests(Client client) {
        return ((Long) em.createNamedQuery("ClientRequestState.getNbrActiveByClient").setParameter("clientId", client.getId()).getSingleResult()).intValue();
    }


}
