/*
 * Keeps the selected version tab for the length of a conversation, starting on the details tab.
 * Any string is accepted, and remove lets Seam and the container discard the bean at conversation
 * end.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("versionTabState")
@Scope(ScopeType.CONVERSATION)
public class VersionTabStateImpl implements VersionTabState {
	
	private String selectedTab = DETAILS;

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
