/*
 * Local manager contract for ItemTagState that adds nothing to the generic Manager.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemTagState;

import javax.ejb.Local;

@Local
public interface ItemTagStateManager extends Manager<ItemTagState> {

}
