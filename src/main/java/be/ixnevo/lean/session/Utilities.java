/*
 * Local EJB contract for the shared helpers that session beans call. It covers the latest-state
 * lookups for items and client requests, ISO week and calendar arithmetic, hour and ETC totals,
 * lane state lists, project flags and small formatting helpers. Callers get it by injection under
 * the name utilities, as VersionBurnDownChartImpl does, and UtilitiesImpl answers each call from
 * the persistence context.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ActivityReport;
import be.ixnevo.lean.entity.ClientRequest;
import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Lane;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.entity.Week;
import be.ixnevo.lean.vo.EventVO;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ejb.Local;

@Local
public interface Utilities {

	public ItemState getLastState(Item item);

	public ClientRequestState getLastState(ClientRequest cr);

	/**
	 * Returns the state the item had at the given date, or null when the item is null or nothing
	 * matches.
	 */
	public ItemState getItemState(Item item, Date date);

	public String getWeekDesc(Week week);

	/**
	 * @return the ISOCalendar representing today
	 */
	public Calendar getToday();

	/**
	 * @return the ISOCalendar representing the last monday
	 */
	public Calendar getLastMonday();

	/**
	 * @param week
	 *            the week
	 * @return the ISOCalendar that represents the first day of the given week
	 */
	public Calendar getFirstDayOf(Week week);

	public Calendar getMondayOf(Calendar day);

	/**
	 * takes into account whether a week is considered last week of current year
	 * or first week of next year
	 * 
	 * @param cal
	 * @return the year, adapted if it is week 1 of next year
	 */
	public int getWeekYear(Calendar cal);

	/**
	 * The totals and the maximum ETC come back rounded to two decimals, and they are 0 for a null
	 * argument or an empty result.
	 */
	public double getMaxETCOf(Item item);

	public double getTotalHoursOf(ActivityReport activityReport);

	public double getTotalHoursOf(Person person);

	public double getTotalHoursOf(Item item);

	public double getTotalETCsOf(Version version, boolean showFinalStateItems);

	public double getTotalHoursOf(Product product);

	public String fitString(String source, int maxSize);

	public Date getCRCreationDate(ClientRequest cr);

	public State getFirstState(Long laneId);

	public State getFinalState(Long laneId);

	public List<State> getFinalStates(long methodologyId);

	/**
	 * The shorter overloads set showFinalStateItems to true and showDismissedItems to false.
	 */
	public List<ItemState> getCurrentItemsOfProject(long projectId,
			boolean recurrent);

	public List<ItemState> getCurrentItemsOfProject(long projectId,
			boolean recurrent, boolean showFinalStateItems);

	List<ItemState> getCurrentItemsOfProject(long projectId, boolean recurrent,
			boolean showFinalStateItems, boolean showDismissedItems);

	public List<ItemState> getCurrentItemsOfVersion(Version version);

	public List<ItemState> getCurrentItemsOfVersion(Version version,
			boolean showFinalStateItems);

	public String productOrVersionNameForItem(ItemState itemState);

	public List<EventVO> getVersionEvents(Version version);

	public Project getProjectByGrp(long grpId);

	public void setCustomProjectSecurityTemplate(long grpId);

	public void setCustomClientSecurityTemplate(long grpId);

	/**
	 * Returns the project's current item sequence as text and stores the sequence plus one, so
	 * every call uses up a number.
	 */
	public String getNextItemShortName(Project project);

	public String enc(String text);

	/**
	 * This method returns the states of the lane of the item's type, with the
	 * current state of the item added if it is not among them
	 */
	public List<State> getStates(ItemState itemState);

	public List<State> getStates(Lane lane);

	public void dismiss(Project project);

	public void reactivate(Project project);

	/**
	 * True only while the version has a target date and no release date, and the target has
	 * already passed.
	 */
	public boolean isBehindSchedule(Version version);

	public boolean wasDeliveredLate(Version version);

	public String getPlural(boolean isPlural, String singleValue,
			String pluralValue);

	public boolean hasAdmin();

	/**
	 * This method gets the week, if it doesn't exist, it creates it and
	 * returns it
	 * 
	 * @param date
	 * @return the week containing the date
	 */
	public Week getOrCreateWeek(Date date);

	public double getCost(Project project);

	public String getCurrencyPattern(Project project);

	/**
	 * Returns null when no state follows the given one.
	 */
	public State getNextState(State state);

}
