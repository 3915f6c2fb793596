/*
 * Edits ItemDependancy rows in which the item open in itemDetailsManager is depended on, and the
 * user chooses the dependant. newInstance fixes depends-on to the current item and puts in a
 * placeholder dependant with id 0; the page supplies the chosen id, and relink swaps in the
 * managed Item before AbstractManager creates or saves. Deletion only stamps the deletor and an
 * end date. Each change raises ItemChanged, so ItemDetailsManagerAction reloads its state.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemDependancy;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Name("itemDependancyDependsOnManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemDependancyDependsOnManagerAction extends
		AbstractManager<ItemDependancy> implements
		ItemDependancyDependsOnManager {

	@In
	private FacesMessages facesMessages;

	@In
	private Person person;

	@In
	private ItemDetailsManager itemDetailsManager;

	@In
	private Project project;
	
	@In(create = true)
	private Utilities utilities;


	@In(create = true)
	private Factories factories;

	@Override
	public String getManagedEntityName() {
		return "ItemDependancy";
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ItemState> getRemainingItems(Object input) {
		List<ItemState> itemStates;

		String prefix = (String) input;
		// Null or empty input gives an empty list with no query; otherwise the text becomes an
		// upper-case %TEXT% pattern, so "db" becomes "%DB%".
		if (prefix == null || prefix.length() == 0) {
			itemStates = Collections.emptyList();
		} else {
			prefix = "%" + prefix.toUpperCase() + "%";
			itemStates = em
					.createNamedQuery("ItemState.findLatestOthersByAutocompleteAndProject")
					.setParameter("prefix", prefix)
					.setParameter("projectId", project.getId()).setParameter("itemId", 
					 itemDetailsManager.getCurrent().getItem().getId()).getResultList();
		}

		return itemStates;
	}

	@Override
	protected ItemDependancy newInstance() {
		ItemDependancy dependancy = new ItemDependancy();
		dependancy.setDependsOn(itemDetailsManager.getCurrent().getItem());
		// The dependant starts as an Item with id 0, meaning none chosen; getItemName returns an
		// empty string for it.
		Item noItem = new Item();
		noItem.setId(0L);
		dependancy.setDependant(noItem);
		dependancy.setCreator(person);
		dependancy.setStartDate(new Date());
		return dependancy;
	}

	@Override
	public ItemDependancy getSelected() {
		return factories.getItemDependancyDependsOnSelected();
	}

	@Override
	public void delete() {
		// Soft delete: the row stays, stamped with the deletor and an end date.
		ItemDependancy selected = getSelected();
		selected.setDeletor(person);
		selected.setEndDate(new Date());
		em.persist(selected);
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
		events.raiseEvent("ItemChanged");
	}

	@Override
	public void save() {
		// relink has to run before the superclass persists, so that the stored dependant is the
		// managed Item and not the id-only placeholder.
		relink();
		super.save();
		events.raiseEvent("ItemChanged");
	}

	@Override
	public void create() {
		relink();
		super.create();
		events.raiseEvent("ItemChanged");
	}

	private void relink() {
		current.setDependant(em.find(Item.class, current.getDependant().getId()));
	}

	public String getItemName() {
		// Builds "[shortName] name" from the dependant's latest state; a dependant id of 0 or less
		// gives an empty string.
		if (current != null && current.getDependant() != null
				&& current.getDependant().getId() > 0) {
			
			ItemState is = utilities.getLastState(em.find(Item.class, current.getDependant().getId()));
			return "[" + is.getShortName() + "] " + is.getName();
		}
		else {
			return "";
		}
	}

	/**
	 * Does nothing: the display name is only derived from current, so page input is discarded.
	 */
	public void setItemName(String itemName) {
		
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}

}
