/*
 * Declares the conversation editor for one item: the ItemState being edited, the ids of the type,
 * category, client, state, validation target state, product and version picked on the form,
 * lookups that fill the form's lists, and the create, edit, add, save, cancel and close actions
 * that move an edit through its steps.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemCategory;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Version;

import java.util.List;

/**
 * Manages the item details inside a changed ItemState (or new ItemState in
 * case of a new item)
 * 
 */
public interface ItemDetailsManager {

	/**
	 * Gets the selected action
	 * 
	 * @return i.e.: CREATE, EDIT
	 */
	public String getAction();

	/**
	 * Gets the Id of the currently selected validation target state
	 */
	public Long getCurrentVTSId();

	/**
	 * Sets the Id of the currently selected validation target state
	 */
	public void setCurrentVTSId(Long currentVTSId);

	/**
	 * Item types of the current project's methodology, ordered by name.
	 */
	public List<ItemType> getTypes();

	public Long getCurrentTypeId();

	public void setCurrentTypeId(Long currentTypeId);

	public Long getCurrentClientId();

	public void setCurrentClientId(Long currentClientId);

	/**
	 * Gets all categories for the current project that correspond to the given
	 * pattern
	 */
	public List<ItemCategory> getCategories(Object input);

	/**
	 * Gets all categories for the current project
	 */
	public List<ItemCategory> getCategories();

	public Long getCurrentCategoryId();

	public void setCurrentCategoryId(Long currentCategoryId);

	public Long getCurrentStateId();

	public void setCurrentStateId(Long currentStateId);

	/**
	 * Returns the state being edited; the implementation reloads it when the selected item
	 * changes.
	 */
	public ItemState getCurrent();

	public void setCurrent(ItemState current);

	/**
	 * Drops the cached state so that the next getCurrent reloads it.
	 */
	public void resetCurrentItemState();

	/**
	 * Returns all possible successor states of the current state
	 */
	public List<State> getAllNextStates();

	/**
	 * Returns all states in the lane of the currently selected type
	 */
	public List<State> getStates();

	/**
	 * Get current product Id
	 */
	public Long getProductId();

	/**
	 * Sets current product Id and reloads the product versions
	 * 
	 * @param productId
	 */
	public void setProductId(Long productId);

	/**
	 * Gets all versions for the currently selected product
	 */
	public List<Version> getProductVersions();

	public Long getVersionId();

	public void setVersionId(Long versionId);

	/**
	 * Gets all historic states of the current item
	 */
	public List<ItemState> getItemHistory();

	/**
	 * Starts an edit on a copy of the given state and sets the action to EDIT.
	 */
	public String edit(ItemState is);

	public String create();

	/**
	 * Creates a new item, taking the product and version from v when v is not null.
	 */
	public String create(Version v);

	public String create(ItemState is);

	/**
	 * Persists a newly created item together with its first state; save is the counterpart for an
	 * existing item.
	 */
	public void add();

	/**
	 * Returns the next item in the list
	 */
	public ItemState getNext();

	/**
	 * Returns the previous item in the list
	 */
	public ItemState getPrevious();

	/**
	 * Updates the already existing ItemState properties
	 */
	public void save();

	/**
	 * Cancels the edit of the current item
	 */
	public void cancel();

	/**
	 * Closes the current {@link ItemState}
	 */
	String close();

	/**
	 * True when no type is chosen or the chosen type is not recurrent.
	 */
	public boolean couldBeNonRecurrent();

	/**
	 * Ends the component's lifecycle; the implementation has an empty body.
	 */
	public void remove();

}
