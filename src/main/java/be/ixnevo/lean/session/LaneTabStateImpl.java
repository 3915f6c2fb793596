/*
 * Keeps the name of the selected lane tab for one conversation, starting at "details".
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("laneTabState")
@Scope(ScopeType.CONVERSATION)
public class LaneTabStateImpl implements LaneTabState {

	/**
	 * Shown until setSelectedTab is called; any string is accepted.
	 */
	private String selectedTab = "details";

	public LaneTabStateImpl() {
	}

	@Override
	public String getSelectedTab() {
		return selectedTab;
	}

	@Override
	public void setSelectedTab(String selectedTab) {
		this.selectedTab = selectedTab;
	}

	/**
	 * EJB remove method and Seam destroy callback together, so the bean goes away with the
	 * conversation.
	 */
	@Override
	@Remove
	@Destroy
	public void remove() {
	}
}
