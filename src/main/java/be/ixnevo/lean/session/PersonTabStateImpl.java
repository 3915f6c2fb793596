/*
 * Conversation-scoped holder of the selected tab name; remove ends the stateful bean when the
 * conversation is destroyed.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("personTabState")
@Scope(ScopeType.CONVERSATION)
public class PersonTabStateImpl implements PersonTabState
{
	public PersonTabStateImpl()
	{
		
	}
	
	/**
	 * Until setSelectedTab is called, the "details" tab is reported.
	 */
	private String selectedTab = "details";

	public String getSelectedTab()
	{
		return selectedTab;
	}

	public void setSelectedTab(String selectedTab)
	{
		this.selectedTab = selectedTab;
	}

	@Remove
	@Destroy
	public void remove()
	{
	}
}
