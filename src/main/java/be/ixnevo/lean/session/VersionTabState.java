/*
 * Remembers which version tab is shown; DETAILS is the key of the default tab.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface VersionTabState {
    public static final String DETAILS = "details";

    public String getSelectedTab();

    public void setSelectedTab(String selectedTab);

    public void remove();}
