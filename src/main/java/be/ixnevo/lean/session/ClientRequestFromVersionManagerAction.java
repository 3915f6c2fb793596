/*
 * Conversation-scoped Seam component that creates and dismisses client requests from a version
 * view, with logic matching the project manager. clientId and itemId must be set before create.
 * create then persists a new ClientRequest for that client and links it, the optional item and a
 * re-read person to current. Finally it stamps the time, persists current and raises
 * "ClientRequestChanged". newInstance only prepares an unsaved request whose ids create ignores.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.ClientRequest;
import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.Person;

import java.util.Date;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("crFromVersionManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientRequestFromVersionManagerAction extends
		AbstractManager<ClientRequestState> implements
		ClientRequestFromVersionManager{

	@In private Person person;
	
	@In(create = true) private PersonalUtilities personalUtilities;
	
	/**
	 * Passed straight to em.find in create; null there raises IllegalArgumentException under JPA.
	 */
	private Long clientId;
	/**
	 * Null means the new state gets no item.
	 */
	private Long itemId;
	
	@In(create = true) private Factories factories;
	
	@Override
	public String getManagedEntityName() {
		return "ClientRequest";
	}

	@Override
	protected ClientRequestState newInstance() {
		ClientRequestState crs = new ClientRequestState();
		crs.setPerson(person);
		
		// Add a (non-persisted) ClientRequest. It won't be managed, but this
		// won't hurt as we don't really need it : a new one will be persisted
		// when creating the ClientRequestState.
		ClientRequest cr = new ClientRequest();
		// Not read by create, which uses clientId and itemId rather than this object.
		cr.setId(0L);
		
		Client c = new Client();
		c.setId(0L);
		cr.setClient(c);
		
		crs.setClientRequest(cr);
		
		return crs;
	}
	
	@Override
	public void create() {
		// Persist the new client request and get a fully managed instance
		ClientRequest cr = new ClientRequest();
		cr.setClient(em.find(Client.class, clientId));
		em.persist(cr);
		
		current.setClientRequest(cr);
		
		// Get managed instances
		Item item;		
		// Skips em.find for a null id, since JPA does not accept a null key.
		if (itemId != null) {
			item = em.find(Item.class, itemId);
		} else {
			item = null;
		}
		current.setItem(item);
		// Re-fetched so that the state refers to a managed Person.
		current.setPerson(em.find(Person.class, current.getPerson().getId()));
		current.setTimestamp(new Date());
		
		em.persist(current);
		
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
	}
	
	@Override
	public void delete() {
		// Dismisses whatever getSelected returns, independent of current.
		personalUtilities.dismissCR(getSelected());
		action = null;
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}
	
	@Override
	public ClientRequestState getSelected() {
		// The row chosen in the version's list, allClientRequestsInVersion.
		return factories.getClientRequestInVersionSelected();
	}

	public Long getClientId() {
		return clientId;
	}

	public void setClientId(Long clientId) {
		this.clientId = clientId;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	
}
