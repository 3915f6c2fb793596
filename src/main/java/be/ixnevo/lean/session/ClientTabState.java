/*
 * Local EJB view of the client screen's selected tab name, plus remove to end the bean.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface ClientTabState {
	String getSelectedTab();
	void setSelectedTab(String selectedTab);
	public void remove();
}
