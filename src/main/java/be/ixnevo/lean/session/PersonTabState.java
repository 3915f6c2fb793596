/*
 * Local contract for remembering which tab of the person view is shown during a conversation.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface PersonTabState
{
	

    public abstract String getSelectedTab();

    public abstract void setSelectedTab(String selectedTab);

    public abstract void remove();
}
