/*
 * Local view of one per-conversation flag for showing final-state items, plus removal.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface PersonDetailsManagerState {
	public boolean isShowFinalStateItems();
	public void setShowFinalStateItems(boolean showFinalStateItems);
	public void remove();
}
