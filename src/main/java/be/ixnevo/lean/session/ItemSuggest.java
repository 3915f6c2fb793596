/*
 * Local contract for an item autocomplete: it lists the project's item states, matches them
 * against typed text, and tracks the chosen state's id, item id and label.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemState;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ItemSuggest {

	List<ItemState> getItemStates();

	public List<ItemState> getItemStates(Object criteria);

	public Long getId();

	public void setId(Long id);

	public Long getItemId();

	public void setItemId(Long itemId);

	public String getName();

	public void setName(String name);

	public void remove();

}
