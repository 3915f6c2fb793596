/*
 * Creates recurrent work items and edits the project's default product inside one conversation.
 * create first persists a new Item of the chosen type in the injected project, then completes the
 * pending ItemState (short name, product, person, timestamp), persists it and raises
 * "ItemChanged". getTypes offers recurrent types either for the whole methodology or for the
 * selected item's lane. The settings flow keeps a draft product id: editProjectSettings loads it,
 * saveProjectSettings resolves and merges it, and cancelProjectSettingsEdit only drops the editing
 * flag.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Project;

import java.util.Date;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("recurrentItemManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class RecurrentItemManagerAction extends AbstractManager<ItemState>
	implements RecurrentItemManager {

	@In
	private Project project;

	@In
	private Person person;

	/**
	 * Type chosen for the next create; it must be set before create runs, since a null id makes
	 * em.find throw IllegalArgumentException.
	 */
	private Long currentTypeId;

	/**
	 * Draft default product id; it is only meaningful between editProjectSettings and
	 * saveProjectSettings.
	 */
	private Long defaultProductId;

	private boolean editingProjectSettings = false;

	@In(create=true)
	private ItemDetailsManager itemDetailsManager;

	@In(create=true)
	private Utilities utilities;

	@In(create=true)
	private PersonalUtilities personalUtilities;

	@In(create=true)
	private Factories factories;

	@Override
	public String getManagedEntityName() {
		return "Item";
	}

	@Override
	protected ItemState newInstance() {
		return new ItemState();
	}

	/**
	 * Persists the item first, so the details editor receives an already stored state.
	 */
	public String createAndEdit() {
		create();
		return itemDetailsManager.edit(current);
	}

	@Override
	public void create() {
		Item item = new Item();
		item.setType(em.find(ItemType.class, currentTypeId));
		item.setProject(project);
		em.persist(item);

		// A short name typed by the user is kept; only a null or empty one is replaced by the next
		// generated name for the project.
		if (current.getShortName() == null
				|| current.getShortName().length() == 0)
			current.setShortName(utilities.getNextItemShortName(project));
		current.setItem(item);
		// Copies the project's default product, which stays null when none was configured.
		current.setProduct(project.getDefaultProduct());
		current.setPerson(person);
		current.setTimestamp(new java.util.Date());
		em.persist(current);
		// Flush writes both inserts before the change event is raised.
		em.flush();

		action = null;

		events.raiseEvent(getManagedEntityName() + "Changed");	}

	@Override
	public void delete() {
		personalUtilities.dismissItem(getSelected());
		action = null;
	}

	public ItemState getSelected() {
		return factories.getRecurrentItemStateSelected();
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Without a selection, all recurrent types of the project's methodology are listed; with one,
	 * only those in the lane of the selected item's type.
	 */
	public List<ItemType> getTypes() {
		if (getSelected() == null)
			return em.createNamedQuery("ItemType.findRecurrentByMethodologyOrderedByName")
					.setParameter("methodologyId", project.getMethodology().getId()).getResultList();
		return em.createNamedQuery("ItemType.findRecurrentByLaneOrderedByName")
				.setParameter("laneId",
						getSelected().getItem().getType().getLane().getId())
				.getResultList();
	}

	public Long getCurrentTypeId() {
		return currentTypeId;
	}

	public void setCurrentTypeId(Long currentTypeId) {
		this.currentTypeId = currentTypeId;
	}

	@Override
	public void updateItemState(ItemState is) {
		// A new state row is built from is and persisted, so the state history grows instead of is
		// being changed in place.
		ItemState newItemState = personalUtilities.createItemState(is);
		em.persist(newItemState);
		// Refresh reloads is from the database, discarding any unsaved edits on it.
		em.refresh(is);
		events.raiseEvent(getManagedEntityName() + "Changed");
	}

	@Remove
	@Destroy
	public void remove() {
	}

	public boolean isEditingProjectSettings() {
		return editingProjectSettings;
	}

	public void setEditingProjectSettings(boolean editingProjectSettings) {
		this.editingProjectSettings = editingProjectSettings;
	}

	/**
	 * Must run before saveProjectSettings; otherwise the draft id may be stale or null, and a null
	 * draft clears the project's default product.
	 */
	public void editProjectSettings() {
		defaultProductId = project.getDefaultProduct() == null ? null : project
				.getDefaultProduct().getId();
		editingProjectSettings = true;
	}

	public void saveProjectSettings() {
		// A null draft means no default product; an id that matches no Product also yields null
		// through em.find.
		Product defaultProduct = defaultProductId != null ? em.find(
				Product.class, defaultProductId) : null;
		project.setDefaultProduct(defaultProduct);
		em.merge(project);
		editingProjectSettings = false;
	}

	public void cancelProjectSettingsEdit() {
		editingProjectSettings = false;
	}

	public Long getDefaultProductId() {
		return defaultProductId;
	}

	public void setDefaultProductId(Long defaultProductId) {
		this.defaultProductId = defaultProductId;
	}

}
