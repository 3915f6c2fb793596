/*
 * Local contract for editing the item rows of an activity report. It covers a week day, an item
 * picked by autocomplete through getProjectItemStates, previous and new ETC values, and a check
 * for whether the reporting person holds a role on the item, with createRole and ignoreNoRole to
 * answer it.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemState;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;

@Local
public interface ItemActivityReportManager extends Manager<ItemActivityReport> {

	public Date getWeekDay();

	public void setWeekDay(Date weekDay);

	public void updateAllItems();
	
	public List<ItemState> getAllItems();

	public boolean isRecurrent();

	public Long getRoleId();

	public void setRoleId(Long roleId);

	/**
	 * input is the typed text; the implementation casts it to String.
	 */
	public List<ItemState> getProjectItemStates(Object input);

	/** 
	 * Returns the total number or hours spent for the selected
	 * activity report
	 */
	public double getTotalHours();

	public Double getPreviousETC();

	public void setPreviousETC(Double previousETC);

	public Double getNewETC();

	public void setNewETC(Double newETC);

	public Long getItemId();

	public void setItemId(Long itemId);

	public String getItemName();

	public void setItemName(String itemName);

	public void updateItem();

	public boolean getHasNoRole();
	
	public void ignoreNoRole();
	
	public void createRole();
}
