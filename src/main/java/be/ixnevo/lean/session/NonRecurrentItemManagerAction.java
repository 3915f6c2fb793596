/*
 * Handles the non-recurring items of the injected project within a conversation. Most changes
 * (state update, move, product or version change, close) copy an existing ItemState through
 * personalUtilities.createItemState, adjust the copy, persist it as a new record and raise
 * "ItemChanged". This class observes that same event to drop its cached velocity, so the next read
 * recomputes it. The view sets the type, category and client ids before create, and sets
 * editedItemState before saveProductAndVersion or updateVersionAndClose.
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
import be.ixnevo.lean.utils.TextUtilities;
import be.ixnevo.lean.utils.VelocityDetails;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.web.RequestParameter;

@Name("nonRecurrentItemManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class NonRecurrentItemManagerAction extends AbstractManager<ItemState> implements NonRecurrentItemManager {

	@In
	private Project project;

	@In
	private Person person;

	/**
	 * Cached result; null means getCalculatedVelocity must query again.
	 */
	private VelocityDetails calculatedVelocity;

	/**
	 * Form inputs for create: the type id is passed to em.find, which JPA rejects when null, while
	 * category and client are optional.
	 */
	private Long currentTypeId;
	private Long currentCategoryId;
	private Long currentClientId;
	private Long defaultProductId;
	private boolean editingProjectSettings = false;
	/**
	 * Baseline the product and version form ids are compared against when saving.
	 */
	private ItemState editedItemState;
	private Long editedProductId;
	private Long editedVersionId;
	/**
	 * Versions of editedProductId, rebuilt whenever that id is set.
	 */
	private List<Version> productVersions;

	/**
	 * Bound from request parameters; tryMove acts only when both this and stateId are present.
	 */
	@RequestParameter
	private Long itemId;

	@RequestParameter
	private Long stateId;

	@In(create = true)
	private ItemDetailsManager itemDetailsManager;

	@In(create = true)
	private Utilities utilities;

	@In(create = true)
	private PersonalUtilities personalUtilities;

	@In(create = true)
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
	 * Persists the new item state first so the details editor receives a stored entity, then
	 * returns that editor's outcome.
	 */
	public String createAndEdit() {
		create();
		return itemDetailsManager.edit(current);
	}

	@Override
	public void create() {
		// Each created item state gets its own new Item, typed by currentTypeId and attached to
		// the project.
		Item item = new Item();
		item.setType(em.find(ItemType.class, currentTypeId));
		item.setProject(project);
		em.persist(item);

		// A null or empty short name is replaced by the project's next generated one; a given name
		// is kept.
		if (current.getShortName() == null || current.getShortName().length() == 0)
			current.setShortName(utilities.getNextItemShortName(project));
		current.setItem(item);
		// The product always starts as the project's default product, which may be null.
		current.setProduct(project.getDefaultProduct());

		if (currentCategoryId != null)
			current.setCategory(em.find(ItemCategory.class, currentCategoryId));
		current.setPerson(person);
		current.setTimestamp(new Date());
		em.persist(current);
		// A client request is created only when a client was chosen, and only after the state is
		// persisted.
		if (currentClientId != null)
			personalUtilities.createAssociatedClientRequest(current, em.find(Client.class, currentClientId));
		// Flushes the inserts before the event so queries run by observers find the new item.
		em.flush();
		events.raiseEvent(getManagedEntityName() + "Changed");
		// Resets the inherited action field once the operation completes, as delete, close and
		// updateItemState also do.
		action = null;
	}

	@Override
	public void delete() {
		personalUtilities.dismissItem(getSelected());
		action = null;
	}

	public void updateVersionAndClose() {
		saveProductAndVersion(true);
	}

	public void close() {
		closeItem(getSelected());
		action = null;
	}

	@Override
	public ItemState getSelected() {
		return factories.getNonRecurrentItemStateSelected();
	}

	@Override
	public Project getProject() {
		return project;
	}

	@Override
	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Without a selection, lists the non-recurring types of the project's methodology; with one,
	 * only the types of the lane that the selected item's type belongs to.
	 */
	@Override
	public List<ItemType> getTypes() {
		if (getSelected() == null)
			return em.createNamedQuery("ItemType.findNonRecurrentByMethodologyOrderedByName").setParameter("methodologyId", project.getMethodology().getId()).getResultList();
		@SuppressWarnings("unchecked")
		List<ItemType> types = em.createNamedQuery("ItemType.findNonRecurrentByLaneOrderedByName").setParameter("laneId", getSelected().getItem().getType().getLane().getId())
				.getResultList();
		return types;
	}

	@Override
	public Long getCurrentTypeId() {
		return currentTypeId;
	}

	@Override
	public void setCurrentTypeId(Long currentTypeId) {
		this.currentTypeId = currentTypeId;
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
	public Long getCurrentClientId() {
		return currentClientId;
	}

	@Override
	public void setCurrentClientId(Long currentClientId) {
		this.currentClientId = currentClientId;
	}

	@Override
	public void updateItemState(ItemState is) {
		// The copy is taken first, and the typed state name is read before em.refresh reverts the
		// State entity to its stored values.
		ItemState newItemState = personalUtilities.createItemState(is);
		String newStateName = is.getState().getName();
		em.refresh(is.getState());
		ItemState previousItemState = em.find(ItemState.class, is.getId());
		// A changed name is read as choosing another state of the same lane: that State is set on
		// the copy and the validation target is cleared.
		if (!previousItemState.getState().getName().equals(newStateName)) {
			// getSingleResult requires exactly one State with that name in the lane; zero or
			// several make JPA throw.
			State newState = (State) em.createNamedQuery("State.findByNameAndLaneId").setParameter("name", newStateName)
					.setParameter("laneId", is.getItem().getType().getLane().getId()).getSingleResult();
			newItemState.setState(newState);
			newItemState.setValidationTargetState(null);
		}
		em.persist(newItemState);
		// Refreshing discards the in-memory edits on the original, so the changes survive only in
		// the new record.
		em.refresh(is);
		em.flush();
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
	}

	/**
	 * Observes ItemChanged without creating the component, so only an existing instance drops its
	 * cache.
	 */
	@Observer(value = "ItemChanged", create = false)
	public void resetCalculatedVelocity() {
		calculatedVelocity = null;
	}

	@Override
	public VelocityDetails getCalculatedVelocity() {
		if (calculatedVelocity == null) {
			@SuppressWarnings("unchecked")
			List<Timestamp> timestamps = em.createNamedQuery("Project.findStartWithCurrentItems").setParameter("projectId", project.getId()).getResultList();
			// With no start timestamp, a default VelocityDetails is cached instead of computing
			// totals.
			if (timestamps.isEmpty())
				calculatedVelocity = new VelocityDetails();
			else {
				Date projectStart = timestamps.get(0);
				String projectStartCaption = "project_first_item_added";
				@SuppressWarnings("unchecked")
				List<Object[]> results = em.createNamedQuery("Project.findETCDifferences").setParameter("projectId", project.getId()).getResultList();
				double totalMax = 0;
				double totalCurrent = 0;
				// Rows (8.0, 5.0) and (4.0, 4.0) give totalMax 12.0 and totalCurrent 9.0.
				for (Object[] row : results) {
					Double max = (Double) row[0];
					Double current = (Double) row[1];
					totalMax += max;
					totalCurrent += current;
				}
				// The measured period runs from the first timestamp to now, with caption keys for
				// both ends.
				calculatedVelocity = new VelocityDetails(projectStart, projectStartCaption, new Date(), "global_now", totalMax, totalCurrent);
			}
		}
		return calculatedVelocity;
	}

	public String getCalculatedVelocityString() {
		double velocity = getCalculatedVelocity().getVelocity();
		// The velocity is negated, scaled by GlobalUtilities.HOUR and rounded to a long before
		// being formatted as an hours string.
		long millisPerWeek = Math.round(-velocity * GlobalUtilities.HOUR);
		return new TextUtilities().getTimeStringInHours(millisPerWeek);
	}

	@Override
	public boolean isEditingProjectSettings() {
		return editingProjectSettings;
	}

	@Override
	public void setEditingProjectSettings(boolean editingProjectSettings) {
		this.editingProjectSettings = editingProjectSettings;
	}

	@Override
	public void editProjectSettings() {
		// Seeds the form with the current default product id, or null when there is none.
		defaultProductId = project.getDefaultProduct() == null ? null : project.getDefaultProduct().getId();
		editingProjectSettings = true;
	}

	@Override
	public void saveProjectSettings() {
		// A null id clears the project's default product.
		Product defaultProduct = defaultProductId != null ? em.find(Product.class, defaultProductId) : null;
		project.setDefaultProduct(defaultProduct);
		em.merge(project);
		events.raiseEvent(getManagedEntityName() + "Changed");
		editingProjectSettings = false;
	}

	@Override
	public void cancelProjectSettingsEdit() {
		editingProjectSettings = false;
	}

	@Override
	public Long getDefaultProductId() {
		return defaultProductId;
	}

	@Override
	public void setDefaultProductId(Long productId) {
		this.defaultProductId = productId;
	}

	@Override
	public ItemState getEditedItemState() {
		return editedItemState;
	}

	@Override
	public void setEditedItemState(ItemState editedItemState) {
		this.editedItemState = editedItemState;
		// Setting the product id also rebuilds productVersions, so the version list matches the
		// edited state's product.
		setEditedProductId(editedItemState.getProduct() != null ? editedItemState.getProduct().getId() : null);
		setEditedVersionId(editedItemState.getVersion() != null ? editedItemState.getVersion().getId() : null);
	}

	@Override
	public Long getEditedProductId() {
		return editedProductId;
	}

	@Override
	public void setEditedProductId(Long editedProductId) {
		this.editedProductId = editedProductId;
		productVersions = new ArrayList<Version>();
		// Ids of 0 or below are treated like null, leaving the list empty.
		if (editedProductId != null && editedProductId > 0) {
			@SuppressWarnings("unchecked")
			List<Version> versions = em.createNamedQuery("Version.findByProduct").setParameter("productId", editedProductId).getResultList();
			productVersions.addAll(versions);
		}
	}

	@Override
	public Long getEditedVersionId() {
		return editedVersionId;
	}

	@Override
	public void setEditedVersionId(Long editedVersionId) {
		this.editedVersionId = editedVersionId;
	}

	@Override
	public List<Version> getProductVersions() {
		return productVersions;
	}

	@Override
	public void saveProductAndVersion() {
		saveProductAndVersion(false);
	}

	/**
	 * A null or non-positive form id counts as no product or version. For example, product 3 with
	 * form id 3 and no version with form id 0 is unchanged, so nothing is written unless closing.
	 */
	private void saveProductAndVersion(boolean close) {
		boolean changed = false;
		if (editedItemState.getProduct() == null) {
			if (editedProductId != null && editedProductId > 0)
				changed = true;
		} else {
			if (editedProductId == null || !editedProductId.equals(editedItemState.getProduct().getId()))
				changed = true;
		}
		if (editedItemState.getVersion() == null) {
			if (editedVersionId != null && editedVersionId > 0)
				changed = true;
		} else {
			if (editedVersionId == null || !editedVersionId.equals(editedItemState.getVersion().getId()))
				changed = true;
		}
		if (changed) {
			ItemState newItemState = personalUtilities.createItemState(editedItemState);
			// Non-positive ids clear the product or version on the copy.
			newItemState.setProduct(editedProductId != null && editedProductId > 0 ? em.find(Product.class, editedProductId) : null);
			newItemState.setVersion(editedVersionId != null && editedVersionId > 0 ? em.find(Version.class, editedVersionId) : null);
			// Closing is applied after product and version are set, so a single new record carries
			// both.
			if (close)
				closeItemState(newItemState);
			em.persist(newItemState);
			events.raiseEvent(getManagedEntityName() + "Changed");
		} else {
			if (close) {
				ItemState newItemState = personalUtilities.createItemState(editedItemState);
				closeItemState(newItemState);
				em.persist(newItemState);
				events.raiseEvent(getManagedEntityName() + "Changed");
			}
		}
	}

	/**
	 * Copies the item's last ItemState with the requested state and a cleared validation target,
	 * and persists the copy.
	 */
	public void tryMove() {
		if (itemId != null && stateId != null) {
			Item item = em.find(Item.class, itemId);
			State state = em.find(State.class, stateId);
			ItemState previousItemState = utilities.getLastState(item);
			if (previousItemState.getState().getId() != state.getId()) {
				ItemState is = personalUtilities.createItemState(previousItemState);
				is.setState(state);
				is.setValidationTargetState(null);
				em.persist(is);
				events.raiseEvent(getManagedEntityName() + "Changed");
			}
		}
	}

	/**
	 * Returns the persisted closing record to the caller.
	 */
	public ItemState closeItem(ItemState previousState) {
		ItemState newItemState = personalUtilities.createItemState(previousState);
		closeItemState(newItemState);
		em.persist(newItemState);
		events.raiseEvent(getManagedEntityName() + "Changed");
		return newItemState;
	}

	/**
	 * Only mutates the given state, setting comment "Closed", etc 0.0, the final state of its
	 * item's lane and no validation target; callers persist it.
	 */
	private void closeItemState(ItemState is) {
		is.setComment("Closed");
		is.setEtc(0.0);
		is.setState(utilities.getFinalState(is.getItem().getType().getLane().getId()));
		is.setValidationTargetState(null);
	}

	/**
	 * EJB remove method and Seam destroy callback together, ending the bean with the conversation.
	 */
	@Override
	@Remove
	@Destroy
	public void remove() {
	}
}
