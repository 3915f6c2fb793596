/*
 * Local contract for remembering the item a user picked, with selectItem returning a navigation
 * outcome.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;

import javax.ejb.Local;

@Local
public interface ItemSelection {

	public String selectItem(Item item);

	public Long getItemId();

	public void setItemId(Long itemId) ;
	
	public void remove();

}
