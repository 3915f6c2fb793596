/*
 * Supports an autocomplete over item states of the injected project. getItemStates(criteria)
 * matches the typed text, and setId turns the chosen state id into a display label and its item's
 * id. name and itemId can also be set on their own, so they are not forced to match id.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Project;

import java.util.Collections;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("itemSuggest")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemSuggestAction implements ItemSuggest {

	private Long id;

	private Long itemId;

	private String name;

	@In(create=true)private Utilities utilities;

	@In private Project project;

	@In private EntityManager em;

	@SuppressWarnings("unchecked")
	public List<ItemState> getItemStates() {
		return em.createNamedQuery("ItemState.findByProjectOrderedByName")
			.setParameter("projectId", project.getId())
			.getResultList();
	}

	@SuppressWarnings("unchecked")
	public List<ItemState> getItemStates(Object criteria) {
		// The criterion must be a String; any other type throws ClassCastException.
		String prefix = (String)criteria;
		List<ItemState> itemStates;
		// Empty or null input returns an empty list without querying.
		if (prefix == null || prefix.length() == 0) {
			itemStates = Collections.emptyList();
		} else {
			// The text is upper-cased and wrapped so it matches anywhere: "ab" becomes "%AB%".
			prefix = "%" + prefix.toUpperCase() + "%";
			itemStates = em.createNamedQuery("ItemState.findByAutocompleteAndProject")
				.setParameter("projectId", project.getId())
				.setParameter("prefix", prefix)
				.getResultList();
		}
		return itemStates;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
		if (id != null) {
			// The id must exist; em.find returns null for an unknown id, and the next line would
			// then throw.
			ItemState is = em.find(ItemState.class, id);
			// Short name "X1" and name "Login" give the label "[X1] Login".
			this.name = "[" + is.getShortName() + "] " + is.getName();
			this.itemId = is.getItem().getId();
		} else {
			// Clearing the id also clears the label and the item id.
			this.name = null;
			this.itemId = null;
		}
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Remove @Destroy
	public void remove() {
	}

}
