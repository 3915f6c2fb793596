/*
 * Local contract for a table-sorting component. It offers up to three ranked sort levels, each a
 * SortOption with a direction, and the labels each level may choose from. It also produces an
 * ordered list of column ids to sort by and lets the caller restrict choices to the visible
 * columns.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.vo.SortOption;

import java.util.List;

import javax.ejb.Local;

@Local
public interface SortingBean {

	public void init();
	
	public List<String> getSortDirectionItems();
	
	public SortOption getFirstSortOption();
	
	public List<String> getFirstSortItems();
	
	public SortOption getSecondSortOption();
	
	public List<String> getSecondSortItems();

	public SortOption getThirdSortOption();
	
	public List<String> getThirdSortItems();

	public void sortTable();
	
	public List<String> getPriorityList();
	
	public String getDirection(String label);
	
	public void updateAvailableColumns(List<String> columnLabels);
	
	public void remove();
}
