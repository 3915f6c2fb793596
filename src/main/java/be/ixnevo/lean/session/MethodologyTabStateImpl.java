/*
 * Keeps the name of the selected methodology tab for one conversation, starting at "lanes".
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("methodologyTabState")
@Scope(ScopeType.CONVERSATION)
public class MethodologyTabStateImpl implements MethodologyTabState {

	/**
	 * Used until setSelectedTab is called; any string is accepted.
	 */
	private String selectedTab = "lanes";

	public MethodologyTabStateImpl() {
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
	 * EJB remove method and Seam destroy callback together, so the bean goes away when the
	 * conversation ends.
	 */
	@Override
	@Remove
	@Destroy
	public void remove() {
	}
}
