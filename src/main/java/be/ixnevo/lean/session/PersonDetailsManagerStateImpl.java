/*
 * Keeps, for one conversation, whether final-state items are shown, as the stateful Seam component
 * personDetailsManagerState; the flag starts false.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("personDetailsManagerState")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class PersonDetailsManagerStateImpl implements PersonDetailsManagerState {
	
	private boolean showFinalStateItems = false;
	
	public boolean isShowFinalStateItems() {
		return showFinalStateItems;
	}

	public void setShowFinalStateItems(boolean showFinalStateItems) {
		this.showFinalStateItems = showFinalStateItems;
	}

	/**
	 * The body is empty; the annotations make this call, or Seam destroying the component, discard
	 * the stateful bean.
	 */
	@Remove @Destroy
	public void remove() {
	}
}
