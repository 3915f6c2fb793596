/*
 * Holds, for one conversation, whether dismissed items are shown; the flag starts false and
 * changes only through its setter.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("recurrentItemManagerState")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class RecurrentItemManagerStateImpl implements RecurrentItemManagerState {

	private boolean showDismissedItems = false;

	@Override
	public boolean isShowDismissedItems() {
		return showDismissedItems;
	}

	@Override
	public void setShowDismissedItems(boolean showDismissedItems) {
		this.showDismissedItems = showDismissedItems;
	}

	/**
	 * Empty on purpose: the annotations let Seam and the EJB container end and remove the bean
	 * when the conversation is destroyed.
	 */
	@Override
	@Remove
	@Destroy
	public void remove() {
	}

}
