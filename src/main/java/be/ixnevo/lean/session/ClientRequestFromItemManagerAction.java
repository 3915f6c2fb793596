/*
 * Conversation-scoped Seam component that adds client request states for the item currently open
 * in itemDetailsManager. It can also append a state to an existing request or dismiss the selected
 * one. newInstance builds a blank ClientRequestState with an unsaved ClientRequest and Client,
 * both with id 0. create then persists a real ClientRequest for that Client's id and re-reads the
 * person and item as managed entities before persisting the state. save instead builds a fresh
 * state for an existing request. Every write raises "ClientRequestChanged" and resets action to
 * null.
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
import org.jboss.seam.faces.FacesMessages;

/**
 * Registered as clientRequestManager, the same Seam name the view binds to, while the class holds
 * only the item-based variant.
 */
@Name("clientRequestManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientRequestFromItemManagerAction extends AbstractManager<ClientRequestState> implements ClientRequestFromItemManager {

	@In private FacesMessages facesMessages;
		
	@In private Person person;
	@In	private ItemDetailsManager itemDetailsManager;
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
		// create replaces this unsaved request but reads the id of its Client, so whatever id is
		// left there (0 unless changed first) is the client that create looks up.
		cr.setId(0L);
		
		Client c = new Client();
		c.setId(0L);
		cr.setClient(c);
		
		crs.setClientRequest(cr);
		
		// Current item : the selected item (from ItemDetailsManager)
		crs.setItem(itemDetailsManager.getCurrent().getItem());
		return crs;
	}

	@Override
	public ClientRequestState getSelected() {
		return factories.getClientRequestByItemSelected();
	}
	
	@Override
	public void edit() {
		// The edit goes into a copy, so the selected state stays as it was in the history
		current = personalUtilities.createCRState(getSelected());
		action = EDIT;
	}

	@Override
	public void save() {
		// The edited values are copied onto a new state, with the request re-read by id, the time
		// set to now and the injected person as author.
		ClientRequestState crs = new ClientRequestState();
		crs
		  .setClientRequest(em.find(ClientRequest.class, current.getClientRequest().getId()));
		crs.setTimestamp(new Date());
		crs.setPerson(person);
		crs.setDescription(current.getDescription());
		crs.setComment(current.getComment());
		crs.setName(current.getName());
		crs.setValue(current.getValue());
		crs.setWishedDate(current.getWishedDate());
		crs.setItem(current.getItem());
		em.persist(crs);
		
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
	}
	
	@Override
	public void create() {
		// Persist the new client request and get a fully managed instance
		ClientRequest cr = new ClientRequest();
		// The client id comes from the Client object attached in newInstance.
		cr.setClient(em.find(Client.class, current.getClientRequest().getClient().getId()));
		// New requests start undismissed; delete marks them through dismissCR rather than removing
		// rows.
		cr.setDismissed(false);
		em.persist(cr);
		
		current.setClientRequest(cr);
		
		
		// Person and item are re-fetched by id so that the persisted state refers to managed
		// instances.
		current.setPerson(em.find(Person.class, current.getPerson().getId()));
		current.setItem(em.find(Item.class, current.getItem().getId()));
		current.setTimestamp(new Date());

		em.persist(current);
		
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
	}
	
	@Override
	public void delete() {
		// Acts on the request selected through factories, not on current.
		personalUtilities.dismissCR(getSelected());
		action = null;
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}
	
}
