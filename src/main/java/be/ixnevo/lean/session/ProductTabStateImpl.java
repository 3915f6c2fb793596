/*
 * Remembers the selected product tab for the conversation, starting on "versions". Any value is
 * stored as given, with no check against known tab names.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("productTabState")
@Scope(ScopeType.CONVERSATION)
public class ProductTabStateImpl
		implements ProductTabState {
	private String selectedTab = "versions";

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
