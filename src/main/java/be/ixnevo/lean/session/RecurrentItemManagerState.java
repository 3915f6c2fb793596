/*
 * Local contract for a per-conversation dismissed-items display flag, plus removal.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface RecurrentItemManagerState {

	public boolean isShowDismissedItems();

	public void setShowDismissedItems(boolean showDismissedItems);

	public void remove();

}
