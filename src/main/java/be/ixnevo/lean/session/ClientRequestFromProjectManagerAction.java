/*
 * Conversation-scoped Seam component that creates and dismisses client requests from a project
 * view. Client and item come from clientId and itemId, which must be set through the accessors
 * before create runs; newInstance only fills in the author and an unsaved request. create persists
 * a new ClientRequest and attaches it to current together with the looked-up item and person. It
 * then stamps the time, persists current and raises "ClientRequestChanged". The selection that
 * delete acts on is read from factories' project selection.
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

@Name("crFromProjectManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientRequestFromProjectManagerAction extends
		AbstractManager<ClientRequestState> implements
		ClientRequestFromProjectManager {

	@In private Person person;
	
	@In(create = true) private PersonalUtilities personalUtilities;
	
	/**
	 * Set before create; a null id reaches em.find, which JPA rejects with
	 * IllegalArgumentException.
	 */
	private Long clientId;
	/**
	 * Optional: null leaves the new state without an item.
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
		// create here never reads this request or its Client; it uses clientId instead.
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
		// The lookup is skipped for a null id because em.find does not accept a null key.
		if (itemId != null) {
			item = em.find(Item.class, itemId);
		} else {
			item = null;
		}
		current.setItem(item);
		// Re-fetched by id so that the persisted state holds a managed Person.
		current.setPerson(em.find(Person.class, current.getPerson().getId()));
		
		current.setTimestamp(new Date());

		em.persist(current);
		
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
	}
	
	@Override
	public void delete() {
		// Dismisses the project selection from factories, not current.
		personalUtilities.dismissCR(getSelected());
		action = null;
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}
	
	@Override
	public ClientRequestState getSelected() {
		return factories.getClientRequestInProjectSelected();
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
