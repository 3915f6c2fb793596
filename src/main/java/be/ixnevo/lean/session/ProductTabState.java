/*
 * Contract for remembering which product tab is selected in a conversation.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface ProductTabState {
	String getSelectedTab();

	void setSelectedTab(String selectedTab);
	
	void remove();
}
