/*
 * Declares the conversation operations for dependencies in which the edited item is the dependant:
 * a candidate lookup by typed text and a derived display name.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemDependancy;
import be.ixnevo.lean.entity.ItemState;

import java.util.List;

/**
 * Item dependancies in which the current item is the dependant
 */
public interface ItemDependancyDependantManager extends Manager<ItemDependancy>{
	
	public List<ItemState> getRemainingItems(Object input);
	
	public String getItemName();
	public void setItemName(String itemName);

}
