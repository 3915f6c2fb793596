/*
 * Remembers the open tab of the item view for one conversation, starting on the details tab.
 * setSelectedTab accepts any string, null included, without checking it.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("itemTabState")
@Scope(ScopeType.CONVERSATION)
public class ItemTabStateImpl implements ItemTabState {

	private String selectedTab = DETAILS;

	@Override
	public String getSelectedTab() {
		return selectedTab;
	}

	@Override
	public void setSelectedTab(String selectedTab) {
		this.selectedTab = selectedTab;
	}

	@Remove @Destroy
	public void remove() {
	}

}
