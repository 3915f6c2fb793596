/*
 * Declares the conversation operations for dependencies in which the edited item is depended on: a
 * candidate lookup by typed text and a derived display name.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemDependancy;
import be.ixnevo.lean.entity.ItemState;

import java.util.List;

/**
 * Item dependancies that are dependant on the current item
 */
public interface ItemDependancyDependsOnManager extends Manager<ItemDependancy> {

	public List<ItemState> getRemainingItems(Object input);

	public String getItemName();

	public void setItemName(String itemName);

}
