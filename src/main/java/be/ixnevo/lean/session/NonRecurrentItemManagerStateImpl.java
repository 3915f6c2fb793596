/*
 * Keeps two display flags for one conversation as the stateful Seam component
 * nonRecurrentItemManagerState; both start false and change only through their setters.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("nonRecurrentItemManagerState")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class NonRecurrentItemManagerStateImpl implements NonRecurrentItemManagerState {

	private boolean showFinalStateItems = false;
	private boolean showDismissedItems = false;

	public boolean isShowFinalStateItems() {
		return showFinalStateItems;
	}

	public void setShowFinalStateItems(boolean showFinalStateItems) {
		this.showFinalStateItems = showFinalStateItems;
	}

	public boolean isShowDismissedItems() {
		return showDismissedItems;
	}

	public void setShowDismissedItems(boolean showDismissedItems) {
		this.showDismissedItems = showDismissedItems;
	}
	
	/**
	 * The body is empty; the annotations alone make a call here, or Seam's destruction of the
	 * component at the end of the conversation, discard the stateful bean.
	 */
	@Remove @Destroy
	public void remove() {
	}
}
