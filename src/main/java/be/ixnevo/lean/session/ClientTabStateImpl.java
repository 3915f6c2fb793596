/*
 * Remembers which tab is open on the client screen for the length of one conversation. It starts
 * at "details", and Seam discards it when the conversation ends.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("clientTabState")
@Scope(ScopeType.CONVERSATION)
public class ClientTabStateImpl implements ClientTabState {

	/**
	 * Each new conversation starts on "details"; any string can be set, since no check is made.
	 */
	private String selectedTab = "details";

	public String getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(String selectedTab) {
		this.selectedTab = selectedTab;
	}

	@Remove
	@Destroy
	public void remove() {
	}

}
