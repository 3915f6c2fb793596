/*
 * Holds one item's edit session for a conversation. select copies the ids of the current
 * ItemState's type, category, state, validation target state, product and version into fields the
 * form binds to, and updateCurrentItemState copies them back onto the state just before add or
 * save persists it. The action field records whether a create or an edit is in progress and is
 * cleared after every persist, cancel or reload. Each persist raises ItemChanged, which this
 * component also observes, so the cached state is dropped and getCurrent reloads it from factories
 * before select refreshes the fields.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemCategory;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Events;

/**
 * Manages the item details inside a changed ItemState (or new ItemState in
 * case of a new item)
 * 
 */
@Name("itemDetailsManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemDetailsManagerAction implements ItemDetailsManager {

	/**
	 * Cached state under edit; null means getCurrent must reload it.
	 */
	private ItemState current;
	private Long currentTypeId;
	private Long currentCategoryId;
	private Long currentClientId;
	private Long currentStateId;
	/**
	 * For the validation target state, product and version, 0 stands for none: select writes 0,
	 * and updateCurrentItemState treats 0 like null.
	 */
	private Long currentVTSId;
	private Long productId;
	private Long versionId;
	/**
	 * Rebuilt by setProductId; empty when no product is chosen.
	 */
	private List<Version> productVersions;

	// For now create, edit or no value
	private String action;

	// ////////////////////////////////////////////////////////////////////////
	// attributes
	// ////////////////////////////////////////////////////////////////////////

	@In
	private Project project;

	@In
	private Person person;

	@In(create = true)
	private ItemSelection itemSelection;

	@In(create = true)
	private Utilities utilities;

	@In(create = true)
	private PersonalUtilities personalUtilities;

	@In(create = true)
	private Factories factories;

	@In(create = true)
	private NonRecurrentItemManager nonRecurrentItemManager;

	@In(create = true)
	private ItemTabState itemTabState;

	@In
	private EntityManager em;

	@In
	private Events events;

	// ////////////////////////////////////////////////////////////////////////
	// GETTERS INSTANTIATE
	// ////////////////////////////////////////////////////////////////////////

	public String getManagedEntityName() {
		return "Item";
	}

	/**
	 * Builds an unsaved Item and its first state, tied to the current project, with a fresh short
	 * name, the project's default product and the current person.
	 */
	private ItemState createNewItemState() {
		Item item = new Item();
		ItemState itemState = new ItemState();
		itemState.setItem(item);

		// Set unchangeable stuff
		item.setProject(project);

		// Set defaults
		itemState.setName("New item");
		itemState.setShortName(utilities.getNextItemShortName(project));

		// For now set it to the default
		itemState.setProduct(project.getDefaultProduct());

		itemState.setPerson(person);

		return itemState;
	}

	@Override
	public String create(Version v) {
		ItemState itemState = createNewItemState();
		// Without a version, the defaults from createNewItemState stay.
		if (v != null) {
			itemState.setProduct(v.getProduct());
			itemState.setVersion(v);
		}
		return create(itemState);
	}

	@Override
	public String create() {
		return create(createNewItemState());
	}

	@Override
	public String create(ItemState is) {

		action = "CREATE";

		// Copy or change project
		Item item = is.getItem();
		// Only fields that are still missing are filled in, so a state passed in with its own
		// project, short name, product or person keeps them; the timestamp is always reset.
		if (item.getProject() == null) {
			item.setProject(project);
		}

		// No ShortName perform new ShortName
		if (is.getShortName() == null || is.getShortName().length() == 0) {
			is.setShortName(utilities.getNextItemShortName(project));
		}

		// No product perform default product
		if (is.getProduct() == null) {
			is.setProduct(project.getDefaultProduct());
		}

		// No person perform current person
		if (is.getPerson() == null) {
			is.setPerson(person);
		}

		// Set the timestamp
		is.setTimestamp(new Date());
		itemTabState.setSelectedTab("details");

		return select(is);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ACTION
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public void add() {

		if (currentTypeId != null) {
			current.getItem().setType(em.find(ItemType.class, currentTypeId));
		}

		// Form ids are copied onto the state before anything is persisted; the item is persisted
		// before the state because the state refers to it.
		updateCurrentItemState();

		// Persist item
		em.persist(current.getItem());
		// Persist item state
		em.persist(current);
		// Flushing writes the rows now, so the new item's id is available for the client request
		// and for itemSelection below.
		em.flush();

		// Create client request when needed
		if (currentClientId != null) {
			personalUtilities.createAssociatedClientRequest(current,
					em.find(Client.class, currentClientId));
		}

		// The selection points at the new item before the event fires, so the reload caused by
		// ItemChanged picks up this item in getCurrent.
		itemSelection.setItemId(current.getItem().getId());

		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
		select(getCurrent());
	}

	@Override
	public String edit(ItemState is) {
		// The given state is not edited directly; the copy from personalUtilities becomes current,
		// so cancel can discard it by reloading.
		action = "EDIT";

		// Perform a copy of the given item state
		ItemState newItemState = personalUtilities.createItemState(is);

		// Make sure details is the active tab
		itemTabState.setSelectedTab("details");

		// Sets all identifiers in the current item status
		return select(newItemState);
	}

	@Override
	public Long getProductId() {
		return productId;
	}

	@Override
	public void setProductId(Long productId) {
		this.productId = productId;
		// The list is always replaced; a null or non-positive id leaves it empty.
		productVersions = new ArrayList<Version>();
		if (productId != null && productId > 0) {
			productVersions.addAll(em.createNamedQuery("Version.findByProduct")
					.setParameter("productId", productId).getResultList());
		}
	}

	@Override
	public List<State> getStates() {
		// Without a chosen type there is no lane, so no states are offered.
		if (currentTypeId != null && currentTypeId > 0) {
			ItemType itemType = em.find(ItemType.class, currentTypeId);
			return utilities.getStates(itemType.getLane());
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public List<State> getAllNextStates() {
		// With a chosen state, only states after its order in the same lane are offered; with
		// none, every state of the project's methodology in order.
		if (currentStateId != null && currentStateId > 0) {
			State currentState = em.find(State.class, currentStateId);
			return em.createNamedQuery("State.findAfterOrder")
					.setParameter("laneId", currentState.getLane().getId())
					.setParameter("order", currentState.getOrder())
					.getResultList();
		} else {
		 return em.createNamedQuery("State.findByMethodologyOrderedByOrder").setParameter("methodologyId",project.getMethodology().getId()).getResultList();
		}
	}

	private String select(ItemState is) {
		current = is;
		// setCurrentTypeId may default currentStateId to the lane's first state, but the next
		// assignment replaces that with current's own state id or null.
		setCurrentTypeId(current.getItem().getType() == null ? null : current
				.getItem().getType().getId());
		currentCategoryId = current.getCategory() == null ? null : current
				.getCategory().getId();
		currentStateId = current.getState() == null ? null : current.getState()
				.getId();
		if (current.getValidationTargetState() == null) {
			// A missing validation target state, product or version is stored as 0;
			// setProductId(0) also empties the version list.
			currentVTSId = 0l;
		} else {
			currentVTSId = current.getValidationTargetState().getId();
		}
		if (current.getProduct() == null) {
			setProductId(0l);
		} else {
			setProductId(current.getProduct().getId());
		}
		if (current.getVersion() == null) {
			versionId = 0l;
		} else {
			versionId = current.getVersion().getId();
		}

		
		// The return value is whatever itemSelection.selectItem gives for the item; create and
		// edit pass it on.
		return itemSelection.selectItem(is.getItem());
	}

	@SuppressWarnings("unchecked")
	@Override
	public ItemState getNext() {
		List<ItemState> results = em.createNamedQuery("ItemState.findNext")
				.setParameter("itemId", current.getItem().getId())
				.setParameter("projectId", project.getId()).getResultList();
		// The first row is the answer; no rows give null.
		if (results != null && !results.isEmpty()) {
			return results.get(0);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ItemState getPrevious() {
		List<ItemState> results = em.createNamedQuery("ItemState.findPrevious")
				.setParameter("itemId", current.getItem().getId())
				.setParameter("projectId", project.getId()).getResultList();
		// Works the same as getNext, with the findPrevious query.
		if (results != null && !results.isEmpty()) {
			return results.get(0);
		}
		return null;
	}

	private void updateCurrentItemState() {
		// Set product
		if (productId != null) {
			// Product and version are cleared for null as well as for 0 or a negative id.
			if (productId > 0) {
				current.setProduct(em.find(Product.class, productId));
			} else {
				current.setProduct(null);
			}
		} else {
			current.setProduct(null);
		}
		// Set VTS
		if (currentVTSId != null && currentVTSId > 0) {
			current.setValidationTargetState(em.find(State.class,
					currentVTSId));
		} else {
			current.setValidationTargetState(null);
		}
		// Set version of product
		if (versionId != null) {
			if (versionId > 0) {
				current.setVersion(em.find(Version.class, versionId));
			} else {
				current.setVersion(null);
			}
		} else {
			current.setVersion(null);
		}
		// Set state
		if (currentStateId != null) {
			// A chosen state wins. With none, a recurrent type with a lane forces the lane's first
			// state; otherwise the state already on current is kept.
			current.setState(em.find(State.class, currentStateId));
		} else {
			if (current.getItem() != null && current.getItem().getType() != null
					&& current.getItem().getType().isRecurrent()
					&& current.getItem().getType().getLane() != null) {
				// Force the initial state
				current.setState(utilities.getFirstState(current.getItem().getType()
						.getLane().getId()));
			}
		}
		// Set category
		if (currentCategoryId != null) {
			current.setCategory(em.find(ItemCategory.class, currentCategoryId));
		} else {
			current.setCategory(null);
		}
	}

	@Override
	public void save() {

		// Form ids are copied onto current before it is persisted. The type lives on the Item, so
		// it is set and merged there separately, and only when one is chosen.
		updateCurrentItemState();

		// Make persitent
		em.persist(current);

		// Set type
		if (currentTypeId != null) {
			Item item = current.getItem();
			item.setType(em.find(ItemType.class, currentTypeId));
			em.merge(item);
		}

		action = null;
		// The event is ItemChanged, which resets current through resetCurrentItemState, so
		// select(getCurrent()) reloads the saved state and refreshes every id field.
		events.raiseEvent(getManagedEntityName() + "Changed");
		select(getCurrent());
	}

	@Override
	public String close() {
		// Closing is delegated to nonRecurrentItemManager; "itemClosed" is returned as the result.
		nonRecurrentItemManager.closeItem(current);
		return "itemClosed";
	}

	@Override
	public void cancel() {

		// The action is read before it is cleared. Only an edit is rolled back, by reloading the
		// stored state; an unsaved new item stays in current.
		String previousAction = action;
		action = null;

		if ("EDIT".equals(previousAction)) {
			initCurrent();
			select(current);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ItemCategory> getCategories(Object input) {
		List<ItemCategory> categories;

		String prefix = (String) input;
		// Null or empty text gives an empty list; otherwise it becomes a %TEXT% pattern, so "bug"
		// becomes "%BUG%".
		if (prefix == null || prefix.length() == 0) {
			categories = Collections.emptyList();
		} else {
			prefix = "%" + prefix.toUpperCase() + "%";
			categories = em
					.createNamedQuery("ItemCategory.findByProjectAndAutocomplete")
					.setParameter("projectId", project.getId())
					.setParameter("prefix", prefix).getResultList();
		}

		return categories;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ItemCategory> getCategories() {
		return em.createNamedQuery("ItemCategory.findByProject")
				.setParameter("projectId", project.getId()).getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ItemType> getTypes() {
		return em
				.createNamedQuery("ItemType.findByMethodologyOrderedByName")
				.setParameter("methodologyId", project.getMethodology().getId())
				.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ItemState> getItemHistory() {
		return em.createNamedQuery("ItemState.findByItem")
				.setParameter("itemId", current.getItem().getId())
				.getResultList();
	}

	@Override
	public Long getCurrentTypeId() {
		return currentTypeId;
	}

	@Override
	public void setCurrentTypeId(Long currentTypeId) {
		this.currentTypeId = currentTypeId;

		// When no state is selected yet, default to the first state of the type's lane
		if (this.currentTypeId != null && this.currentTypeId > 0 && (currentStateId == null || currentStateId <= 0)) {
			 // Reads the type's lane directly, so the type is expected to have one.
			 ItemType itemType = em.find(ItemType.class, currentTypeId);
			 State firstStateOfLane = utilities.getFirstState(itemType.getLane().getId());
			 this.currentStateId = firstStateOfLane.getId();
	     } 
	}

	@Override
	public Long getCurrentClientId() {
		return currentClientId;
	}

	@Override
	public void setCurrentClientId(Long currentClientId) {
		this.currentClientId = currentClientId;
	}

	@Override
	public Long getCurrentCategoryId() {
		return currentCategoryId;
	}

	@Override
	public void setCurrentCategoryId(Long currentCategoryId) {
		this.currentCategoryId = currentCategoryId;
	}

	@Override
	public Long getCurrentVTSId() {
		return currentVTSId;
	}

	@Override
	public void setCurrentVTSId(Long currentVTSId) {
		this.currentVTSId = currentVTSId;
	}

	@Override
	public Long getCurrentStateId() {
		return currentStateId;
	}

	@Override
	public void setCurrentStateId(Long currentStateId) {
		this.currentStateId = currentStateId;
	}

	@Override
	public List<Version> getProductVersions() {
		return productVersions;
	}

	@Override
	public Long getVersionId() {
		return versionId;
	}

	@Override
	public void setVersionId(Long versionId) {
		this.versionId = versionId;
	}

	@Override
	public ItemState getCurrent() {
		// Reloads when nothing is cached or when the cached state's item differs from the item
		// itemSelection holds, so changing the selection elsewhere switches the edited item.
		if (current == null
				|| current.getItem().getId() != itemSelection.getItemId()) {
			initCurrent();
		}

		return current;
	}

	/**
	 * With create = false, the event only resets an instance that already exists in the
	 * conversation and never creates one.
	 */
	@Observer(value = "ItemChanged", create = false)
	@Override
	public void resetCurrentItemState() {
		this.current = null;
	}

	private void initCurrent() {
		// Reloading also clears the action, so any create or edit in progress ends.
		this.current = factories.getItemState();
		action = null;
	}

	/**
	 * Set the current itemstate
	 * 
	 * @param current
	 */
	@Override
	public void setCurrent(ItemState current) {
		this.current = current;
	}

	@Override
	public String getAction() {
		return action;
	}

	@Override
	public boolean couldBeNonRecurrent() {
		// No chosen type counts as possibly non-recurrent.
		if (currentTypeId != null && currentTypeId > 0) {
			ItemType itemType = em.find(ItemType.class, currentTypeId);
			return !itemType.isRecurrent();
		} else {
			return true;
		}
	}

	@Destroy
	@Remove
	public void remove() {
	}

}
