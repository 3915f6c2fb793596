/*
 * Local EJB view of two per-conversation display flags, for final-state items and dismissed items,
 * plus removal of the bean.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface NonRecurrentItemManagerState {
	public boolean isShowFinalStateItems();
	public void setShowFinalStateItems(boolean showFinalStateItems);
	public boolean isShowDismissedItems();
	public void setShowDismissedItems(boolean showDismissedItems);
	public void remove();
}
