/*
 * Records changes to items and client requests by adding new state rows, leaving earlier states as
 * they were. createItemState and createCRState copy a previous state into a new unsaved one,
 * reloading related entities through the entity manager, and stamp it with the injected person and
 * the current time. The dismiss, reactivate and next-state methods build on these copies, persist
 * them and raise "ItemChanged" or "ClientRequestChanged" so listeners can refresh.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.ClientRequest;
import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemCategory;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Version;

import java.util.Date;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;

@Stateless
@Name("personalUtilities")
public class PersonalUtilitiesImpl implements PersonalUtilities
{
	@Logger
	Log log;
    
	@In
	Person person;
    
	@In
	EntityManager em;

	@In
	private Events events;

	@In(create=true)
	private Utilities utilities;
	
	public PersonalUtilitiesImpl()
	{
	}
	
	public ItemState createItemState(ItemState original) {
		ItemState newItemState = new ItemState();
		// Related entities are read again by id so the copy points to managed instances; a null
		// reference stays null.
		if (original.getState() != null) {
			newItemState.setState(em.find(State.class, original.getState().getId()));
		}
		if (original.getValidationTargetState() != null) {
			newItemState.setValidationTargetState(em.find(State.class, original.getValidationTargetState().getId()));
		}
		if (original.getProduct() != null) {
			newItemState.setProduct(em.find(Product.class, original.getProduct().getId()));
		}
		if (original.getVersion() != null) {
			newItemState.setVersion(em.find(Version.class, original.getVersion().getId()));
		}
		if (original.getCategory() != null) {
			newItemState.setCategory(em.find(ItemCategory.class, original.getCategory().getId()));
		}
		newItemState.setPerson(this.person);
		// The item and the plain values are copied as they are, without reloading.
		newItemState.setItem(original.getItem());
		newItemState.setName(original.getName());
		newItemState.setShortName(original.getShortName());
		newItemState.setTimestamp(new Date());
		newItemState.setEtc(original.getEtc());
		newItemState.setPriority(original.getPriority());
		newItemState.setValue(original.getValue());
		newItemState.setDescription(original.getDescription());
		newItemState.setComment(original.getComment());
		newItemState.setHref(original.getHref());
		newItemState.setDueDate(original.getDueDate());
		return newItemState;
	}

	public ClientRequestState createCRState(ClientRequestState original) {
		ClientRequestState newCRState = new ClientRequestState();
		if (original.getClientRequest() != null) {
			newCRState.setClientRequest(em.find(ClientRequest.class, original.getClientRequest().getId()));
		}
		if (original.getItem() != null) {
			newCRState.setItem(em.find(Item.class, original.getItem().getId()));
		}
		newCRState.setPerson(this.person);
		newCRState.setTimestamp(new Date());
		newCRState.setValue(original.getValue());
		newCRState.setComment(original.getComment());
		newCRState.setName(original.getName());
		newCRState.setDescription(original.getDescription());
		newCRState.setWishedDate(original.getWishedDate());
		
		return newCRState;
	}

	public ItemState dismissItem(ItemState previousState)
	{
		Item item = previousState.getItem();
		item.setDismissed(true);
		em.merge(item);
		
		ItemState newItemState = this.createItemState(previousState);
		newItemState.setComment("Dismissed");
		// Dismissing zeroes the estimate and clears the due date; reactivating keeps the copied
		// values.
		newItemState.setEtc(0.0);
		newItemState.setDueDate(null);
		newItemState.setPerson(person);
		em.persist(newItemState);
		// The flush writes the new state before listeners of ItemChanged react.
		em.flush();
		this.events.raiseEvent("ItemChanged");
        return newItemState;
	}

	public ItemState reactivateItem(ItemState previousState)
	{
		Item item = previousState.getItem();
		item.setDismissed(false);
		em.merge(item);
		
		ItemState newItemState = this.createItemState(previousState);
		newItemState.setComment("Reactivated");
		newItemState.setPerson(person);
		em.persist(newItemState);
		em.flush();
		this.events.raiseEvent("ItemChanged");
        return newItemState;
	}

	public ClientRequestState dismissCR(ClientRequestState previousState)
	{
		// The client request is loaded by id, so the dismissed flag is set on a managed instance;
		// unlike the item methods, nothing is flushed before the event.
		ClientRequest cr = em.find(ClientRequest.class, previousState.getClientRequest().getId());
		cr.setDismissed(true);
		em.persist(cr);

		ClientRequestState newCRState = this.createCRState(previousState);
		newCRState.setComment("Dismissed");
		newCRState.setPerson(person);
		em.persist(newCRState);
		this.events.raiseEvent("ClientRequestChanged");
        
        return newCRState;
	}

	/**
	 * Opens a new request for the client together with a first state linked to the item's item and
	 * named after it; no event is raised.
	 */
	public void createAssociatedClientRequest(ItemState itemState, Client client)
	{
		ClientRequest cr = new ClientRequest();
		cr.setClient(client);

		em.persist(cr);
        
		ClientRequestState crs = new ClientRequestState();
		crs.setClientRequest(cr);
		crs.setName(itemState.getName());
		crs.setComment("Created during the creation of item " + itemState.getShortName());
		crs.setPerson(person);
		crs.setTimestamp(new Date());
		crs.setItem(itemState.getItem());
		em.persist(crs);
        
	}

	public ItemState goToNextState(ItemState previousState)
	{
		// Advancing stops at the final state of the lane: from there previousState is returned and
		// nothing is persisted.
		State finalState = utilities.getFinalState(previousState.getState().getLane().getId());

		if (!finalState.equals(previousState.getState())) {

			ItemState newItemState = this.createItemState(previousState);
			// Movement takes two steps: with no pending target, the new state stays in the same
			// state and records the next state as its target; with a target, the new state moves
			// to it and clears it. For example, A with no target gives A with target B, and a
			// second call gives B with no target.
			if (previousState.getValidationTargetState() != null) {
				newItemState.setState(previousState.getValidationTargetState());
				newItemState.setValidationTargetState(null);
			}
			else {
				newItemState.setValidationTargetState(this.utilities.getNextState((previousState.getState())));
			}
			em.persist(newItemState);
			em.flush();

			this.events.raiseEvent("ItemChanged");
			return newItemState;
		}
		return previousState;	
	}
}
