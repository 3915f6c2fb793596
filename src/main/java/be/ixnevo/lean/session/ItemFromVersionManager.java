/*
 * Declares the operations for moving items into and out of a version: listing types, dismissing,
 * removing and adding item states, the id chosen for adding, and the cached list of product items.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemType;

import java.util.List;

public interface ItemFromVersionManager {

	List<ItemType> getTypes();

	public void dismissItem();

	public void removeItem();

	public void addItem();

	public Long getItemToAddId();

	public void setItemToAddId(Long itemToAddId);

	public void updateOtherProductItems();

	public List<ItemState> getOtherProductItems();

	public void remove();

}
