/*
 * Local contract for the selected tab of the item view, with DETAILS as the default tab key.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface ItemTabState {

	String DETAILS = "details";

	public abstract String getSelectedTab();

	public abstract void setSelectedTab(String selectedTab);

	public void remove();

}
