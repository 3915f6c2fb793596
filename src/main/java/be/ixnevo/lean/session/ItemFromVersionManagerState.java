/*
 * Local contract for a per-conversation flag that says whether final-state items are shown.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface ItemFromVersionManagerState {

	boolean isShowFinalStateItems();

	void setShowFinalStateItems(boolean showFinalStateItems);

	public void remove();

}
