/*
 * Conversation-scoped Seam component that creates and dismisses client requests for the client
 * held in clientSelection. That client is read both when newInstance builds the unsaved request
 * and again when create persists the real one. itemId is either set directly or copied from the
 * selected state by setSelected. getProjectItemStates loads the injected project's current items
 * once and caches them for the conversation. create is marked with @CreateProcess for the
 * "ClientRequestProcess" definition; it persists the request and state and raises
 * "ClientRequestChanged".
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.ClientRequest;
import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.bpm.CreateProcess;

@Name("crFromClientManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientRequestManagerAction extends AbstractManager<ClientRequestState> implements ClientRequestManager {

	@In private Person person;
	@In private ClientSelection clientSelection;
	@In private Project project;

	private Long itemId;
	/**
	 * Null means not loaded yet; setting it to null makes the next get reload it.
	 */
	private List<ItemState> projectItemStates;
	
	@In(create = true) private Utilities utilities;
	@In(create = true) private PersonalUtilities personalUtilities;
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
		cr.setId(0L);
		
		// Unlike the other managers, the unsaved request gets a managed Client; if no client is
		// selected, getClientId is null and em.find throws IllegalArgumentException.
		cr.setClient(em.find(Client.class, clientSelection.getClientId()));
		
		crs.setClientRequest(cr);
		return crs;
	}
	
	@Override
	public ClientRequestState getSelected() {
		return factories.getClientRequestByClientSelected();
	}
	
	@Override
	public void setSelected(ClientRequestState selected) {
		// Selection is stored in factories, so getSelected and delete see the same state.
		factories.setClientRequestByClientSelected(selected);
		
		// Initialize item
		if (selected != null && selected.getItem() != null) {
			itemId = selected.getItem().getId();
		} else {
			itemId = null;
		}
	}

	public Long getItemId() {
		return itemId;
	}
	
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	
	public List<ItemState> getProjectItemStates() {
		// Loaded only on first access, using the project injected at that moment; later project
		// changes are not seen until the list is reset.
		if(projectItemStates == null){
			projectItemStates = utilities.getCurrentItemsOfProject(project.getId(), false);	
		}
		return projectItemStates;
	}
	
	public void setProjectItemStates(List<ItemState> projectItemStates) {
		this.projectItemStates = projectItemStates;
	}
	
	@Override
	@CreateProcess (definition="ClientRequestProcess")
	public void create(){
		// Persist the new client request and get a fully managed instance
		ClientRequest cr = new ClientRequest();
		// The client is read again from clientSelection rather than from current, so the selection
		// at create time decides the owner.
		Long clientId = clientSelection.getClientId();
		cr.setClient(em.find(Client.class, clientId));
		em.persist(cr);
		
		current.setClientRequest(cr);
		
		// Get managed instances
		Item item;
		if (itemId != null) {
			item = em.find(Item.class, itemId);
		} else {
			item = null;
		}
		current.setItem(item);
		// Re-fetched so that the persisted state holds a managed Person.
		current.setPerson(em.find(Person.class, current.getPerson().getId()));
		
		current.setTimestamp(new Date());

		em.persist(current);
		
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
	}
	
	@Override
	public void delete() {
		personalUtilities.dismissCR(getSelected());
		action = null;
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}
	
}
