/*
 * Local contract for remembering the selected tab of the lane view, with a removal hook.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface LaneTabState {

	public String getSelectedTab();

	public void setSelectedTab(String selectedTab);

	void remove();

}
