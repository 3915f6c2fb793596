/*
 * Holds the show-final-state flag for one conversation as a stateful component. The flag starts
 * false and changes only through the setter. remove carries both @Remove and @Destroy, so the EJB
 * container and Seam release the bean together when the conversation ends.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("itemFromVersionManagerState")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemFromVersionManagerStateImpl implements ItemFromVersionManagerState {

	private boolean showFinalStateItems = false;

	@Override
	public boolean isShowFinalStateItems() {
		return showFinalStateItems;
	}

	@Override
	public void setShowFinalStateItems(boolean showFinalStateItems) {
		this.showFinalStateItems = showFinalStateItems;
	}

	@Remove
	@Destroy
	public void remove() {
	}

}
