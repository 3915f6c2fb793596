/*
 * Keeps the id of the selected item for the conversation. selectItem stores the item's id, or null
 * for a null item. setItemId stores an id directly, without any lookup.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Conversation;

@Name("itemSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemSelectionAction implements ItemSelection {

	private Long itemId;
	
	@In private Conversation conversation;
	
	@In private EntityManager em;

	public  String selectItem(Item item) {
		if (item != null) {
			itemId = item.getId();
		} else {
			itemId = null;
		}
		// The same outcome is returned whether or not an item was given.
		return "itemSelected";
	}
	
	@Remove @Destroy
	public void remove() {
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	
}
