/*
 * Local contract for per-conversation project view state: the selected tab, the columns shown in
 * the list, and the full set of column names.
 */
package be.ixnevo.lean.session;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ProjectTabState {
    public void init();

    public String getSelectedTab();

    public void setSelectedTab(String selectedTab);

    public List<String> getDisplayedColumns();

    public void setDisplayedColumns(List<String> displayedColumns);

    public List<String> getColumnNames();

    public boolean isColumnDisplayed(String columnName);

    public void setColumnDisplayed(String columnName, boolean displayed);

    public void remove();
}
