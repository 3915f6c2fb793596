/*
 * Edits ItemDependancy rows in which the item open in itemDetailsManager is the dependant, and the
 * user chooses what it depends on. newInstance fills in the dependant and a depends-on placeholder
 * with id 0, the page then supplies the chosen id, and relink swaps in the managed Item before
 * create or save runs in AbstractManager. Deletion only stamps the deletor and an end date. Every
 * change raises ItemChanged, which makes ItemDetailsManagerAction drop its cached state.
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

@Name("itemDependancyDependantManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemDependancyDependantManagerAction extends
		AbstractManager<ItemDependancy> implements
		ItemDependancyDependantManager {

	@In
	private FacesMessages facesMessages;

	@In
	private Person person;

	@In
	private Project project;

	@In
	private ItemDetailsManager itemDetailsManager;
	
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
		// Null or empty input returns an empty list without a query; otherwise the text is
		// upper-cased and wrapped in %, so "ab" becomes "%AB%".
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
		dependancy.setDependant(itemDetailsManager.getCurrent().getItem());
		// Id 0 marks that nothing is chosen yet; getItemName shows an empty string for ids of 0 or
		// less.
		Item noItem = new Item();
		noItem.setId(0L);
		dependancy.setDependsOn(noItem);
		dependancy.setCreator(person);
		dependancy.setStartDate(new Date());
		return dependancy;
	}

	@Override
	public ItemDependancy getSelected() {
		return factories.getItemDependancyDependantSelected();
	}

	@Override
	public void delete() {
		// Soft delete: the row is kept, given its deletor and end date, and persisted again.
		ItemDependancy selected = getSelected();
		selected.setDeletor(person);
		selected.setEndDate(new Date());
		em.persist(selected);
		events.raiseEvent(getManagedEntityName() + "Changed");
		events.raiseEvent("ItemChanged");
		action = null;
	}

	@Override
	public void save() {
		// relink must run first so the dependency is stored against the managed Item rather than
		// the placeholder built in newInstance.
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
		current.setDependsOn(em.find(Item.class, current.getDependsOn().getId()));
	}

	@Override
	public String getItemName() {
		// Shows the depended-on item's latest state as "[shortName] name", for example "[IT-12]
		// Login"; the placeholder id 0 gives an empty string.
		if (current != null && current.getDependsOn() != null
				&& current.getDependsOn().getId() > 0) {
			ItemState is = utilities.getLastState(em.find(Item.class, current.getDependsOn().getId()));
			return "[" + is.getShortName() + "] " + is.getName();
		}
		else {
			return "";
		}
	}

	/**
	 * Does nothing: the name is derived from current, so a value posted back from the page is
	 * dropped.
	 */
	@Override
	public void setItemName(String itemName) {

	}
	
	@Override
	public void cancel() {
		super.cancel();
	}

}
