/*
 * Attaches items to the version supplied by factories and detaches them from it, without editing
 * existing ItemState rows: each change persists a new state. Every change raises an "ItemChanged"
 * event and then reloads the cached list of latest states for that version's product.
 * getOtherProductItems fills this list lazily on first read. The selected state is fetched from
 * factories on each call, so it always follows the current selection. The conversation keeps
 * itemToAddId between the request that sets it and the later addItem call.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Version;

import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Events;
import org.jboss.seam.faces.FacesMessages;

@Name("itemFromVersionManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemFromVersionManagerAction implements ItemFromVersionManager {

	@In
	private Person person;

	@In
	private Project project;

	@In
	protected EntityManager em;

	@In(create=true)private ItemDetailsManager itemDetailsManager;

	@In(create=true)private Utilities utilities;
	@In(create=true)private PersonalUtilities personalUtilities;

	@In protected Events events;

	// Used to display messages
	@In private FacesMessages facesMessages;

	/**
	 * Id of the item chosen for addItem; it stays null until set, and addItem only shows a message
	 * while it is null.
	 */
	private Long itemToAddId;

	private List<ItemState> otherProductItems;

	private boolean showFinalStateItems = false;

	@In(create=true)
	private Factories factories;

	public String getManagedEntityName() {
		return "Item";
	}

	@SuppressWarnings("unchecked")
	public void updateOtherProductItems() {
		// Reads the latest states for the current version's product and id; each change calls this
		// afterwards so the list includes the state just persisted.
		otherProductItems = em.createNamedQuery("ItemState.findLatestByProductAndByVersion")
				.setParameter("productId", factories.getVersion().getProduct().getId())
				.setParameter("versionId", factories.getVersion().getId()).getResultList();
	}

	public void dismissItem() {
		// The result of the dismiss is not read back; the list is simply reloaded after it.
		personalUtilities.dismissItem(getSelected());
		updateOtherProductItems();
	}

	public void removeItem() {
		// Create a new state for the selected item, detached from any version
		ItemState selected = getSelected();
		// A new state is built from the selected one, and only its version is cleared, so the item
		// leaves the version while keeping its other values.
		ItemState newItemState = personalUtilities.createItemState(selected);
		newItemState.setVersion(null);
		// A comment carried over from createItemState is kept; otherwise, for a version named
		// "Beta", the comment becomes "Removed from version Beta".
		if (newItemState.getComment() == null) {
			newItemState.setComment("Removed from version " + factories.getVersion().getName());
		}
		em.persist(newItemState);
		// The event name is getManagedEntityName plus "Changed", i.e. "ItemChanged".
		events.raiseEvent(getManagedEntityName() + "Changed");
		updateOtherProductItems();
	}

	public List<ItemState> getOtherProductItems() {
		// Null means not loaded yet; an empty result is kept as it is and is not queried again.
		if (otherProductItems == null) {
			updateOtherProductItems();
		}
		return otherProductItems;
	}

	public ItemState getSelected() {
		return factories.getItemByVersionSelected();
	}

	@SuppressWarnings("unchecked")
	public List<ItemType> getTypes() {
		// Types are limited to the lane of the selected item's type, so a null selection ends in a
		// NullPointerException.
		return em.createNamedQuery("ItemType.findByLaneOrderedByName")
			.setParameter("laneId", getSelected().getItem().getType().getLane().getId())
			.getResultList();
	}

	@Remove
	@Destroy
	public void remove() {
	}

	public Long getItemToAddId() {
		return itemToAddId;
	}

	public void setItemToAddId(Long itemToAddId) {
		this.itemToAddId = itemToAddId;
	}

	public void addItem() {
		if (itemToAddId != null) {
			// Select version from model
			Version version = factories.getVersion();
			// em.find returns null for an id with no row; its last state is then copied as the
			// base of the new state.
			Item item = em.find(Item.class, itemToAddId);
			ItemState is = utilities.getLastState(item);
			ItemState newItemState = personalUtilities.createItemState(is);
			// Both product and version are taken from the target version, so the new state belongs
			// to that version's product.
			newItemState.setProduct(version.getProduct());
			newItemState.setVersion(version);
			if (newItemState.getComment() == null) {
				newItemState.setComment("Added to version " + version.getName());
			}
			em.persist(newItemState);
			events.raiseEvent(getManagedEntityName() + "Changed");
			updateOtherProductItems();
		} else {
			// Nothing is persisted and no event is raised; the user only sees the bundle message.
			facesMessages.addFromResourceBundle("message_noItemToAddSelected");
		}
	}

	public boolean isShowFinalStateItems() {
		return showFinalStateItems;
	}

	public void setShowFinalStateItems(boolean showFinalStateItems) {
		this.showFinalStateItems = showFinalStateItems;
	}

}
