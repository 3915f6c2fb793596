/*
 * Implements the shared helpers as a stateless Seam component named utilities, with the
 * EntityManager, the event bus and the message bundle injected. Most lookups run a named query and
 * treat the first row as the answer, so which row counts as latest or first depends on the query's
 * ordering. They return null or 0 when the argument is null or nothing matches. Numeric totals are
 * rounded to two decimals. Methods that change a project merge it and then raise a Seam event,
 * SecurityChanged or ProjectChanged, so observers can react. Week handling goes through
 * ISOCalendar and getWeekYear, and getOrCreateWeek uses them to key Week rows by year and number.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ActivityReport;
import be.ixnevo.lean.entity.ClientRequest;
import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Lane;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.entity.Week;
import be.ixnevo.lean.utils.date.ISOCalendar;
import be.ixnevo.lean.vo.EventVO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringEscapeUtils;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;

@Stateless
@Name("utilities")
public class UtilitiesImpl implements Utilities {

	@Logger
	Log log;

	@In
	EntityManager em;

	@In
	private Events events;

	/**
	 * Injected with create = true so the bundle exists on first use; getCurrencyPattern reads its
	 * default pattern from it.
	 */
	@In(create = true)
	private Map<String, String> messages;

	public ItemState getLastState(Item item) {
		if (item == null) {
			return null;
		}
		// Only the first row is used, so the named query must put the most recent state first.
		List<ItemState> results = em.createNamedQuery("ItemState.findLatestByItem").setParameter("itemId", item.getId())
				.getResultList();
		if (results.isEmpty()) {
			return null;
		} else {
			return results.get(0);
		}
	}

	public ClientRequestState getLastState(ClientRequest cr) {
		if (cr == null) {
			return null;
		}
		List<ClientRequestState> results = em.createNamedQuery("ClientRequestState.findLatestByCR")
				.setParameter("crId", cr.getId()).getResultList();
		if (results.isEmpty()) {
			return null;
		} else {
			return results.get(0);
		}
	}

	public ItemState getItemState(Item item, Date date) {
		if (item == null) {
			return null;
		}
		List<ItemState> results = em.createNamedQuery("ItemState.findLatestByItemAndByDate")
				.setParameter("itemId", item.getId()).setParameter("d", date).getResultList();
		if (results.isEmpty()) {
			return null;
		} else {
			return results.get(0);
		}
	}

	public String getWeekDesc(Week week) {
		if (week == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();

		// Starting from 1 January of the week's year, setting WEEK_OF_YEAR and then DAY_OF_WEEK
		// moves the calendar to the Monday of that numbered week.
		Calendar firstDayOfWeek = new ISOCalendar(week.getYear(), Calendar.JANUARY, 1);
		firstDayOfWeek.set(Calendar.WEEK_OF_YEAR, week.getNumber());
		firstDayOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

		// A separate calendar is built from the Monday's fields, so adding six days does not move
		// firstDayOfWeek, and the text spans Monday to Sunday.
		Calendar lastDayOfWeek = new ISOCalendar(firstDayOfWeek.get(Calendar.YEAR), firstDayOfWeek.get(Calendar.MONTH),
				firstDayOfWeek.get(Calendar.DAY_OF_MONTH));
		lastDayOfWeek.add(Calendar.DAY_OF_MONTH, 6);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
		sb.append(week.getYear()).append("-").append(week.getNumber());
		sb.append(" (").append(sdf.format(firstDayOfWeek.getTime())).append(" to ")
				.append(sdf.format(lastDayOfWeek.getTime())).append(")");
		return sb.toString();
	}

	public Calendar getToday() {
		Calendar now = new ISOCalendar();
		now.setTime(new Date());
		// Rebuilt from year, month and day only, so the hour, minute and second of the current
		// instant are not carried over.
		return new ISOCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
	}

	@SuppressWarnings("deprecation")
	public Calendar getLastMonday() {
		// Steps back from today one day at a time: on a Monday it returns today itself, and on a
		// Thursday it returns three days earlier.
		return getMondayOf(getToday());
	}

	public Calendar getFirstDayOf(Week week) {
		Calendar cal = new ISOCalendar(week.getYear(), Calendar.JANUARY, 1);
		cal.set(Calendar.WEEK_OF_MONTH, week.getNumber());
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return cal;
	}

	@SuppressWarnings("deprecation")
	public Calendar getMondayOf(Calendar day) {
		Calendar cal = new ISOCalendar();
		// Works on a copy, so the caller's calendar is never moved.
		cal.setTime(day.getTime());
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		return cal;
	}

	/**
	 * takes into account whether a week is considered last week of current year
	 * or first week of next year
	 * 
	 * @param cal
	 * @return the year, adapted if it is week 1 of next year
	 */
	public int getWeekYear(Calendar cal) {
		int weekNumber = cal.get(Calendar.WEEK_OF_YEAR);
		int weekYear = cal.get(Calendar.YEAR);
		// Under week-based numbering, a December day can sit in week 1 of the next year and a
		// January day in week 52 or 53 of the previous one. For example, a December day whose
		// WEEK_OF_YEAR is 1 gives YEAR + 1.
		if (weekNumber == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
			weekYear++;
		} else if (weekNumber >= 52 && cal.get(Calendar.MONTH) == Calendar.JANUARY) {
			weekYear--;
		}
		return weekYear;
	}

	public double getMaxETCOf(Item item) {
		if (item == null) {
			return 0;
		}
		List<Double> results = em.createNamedQuery("ItemState.findMaxETC").setParameter("itemId", item.getId())
				.getResultList();
		if (results == null || results.isEmpty()) {
			return 0;
		} else {
			// Rounds to two decimals: 7.456 becomes 745.6, rounds to 746, and divides back to
			// 7.46.
			return (Math.round(results.get(0) * 100.00) / 100.00);
		}
	}

	public double getTotalHoursOf(ActivityReport activityReport) {
		if (activityReport == null) {
			return 0;
		}
		List<Double> results = em.createNamedQuery("ActivityReport.getHoursByID")
				.setParameter("activityReportId", activityReport.getId()).getResultList();
		if (results == null || results.isEmpty()) {
			return 0;
		} else {
			return (Math.round(results.get(0) * 100.00) / 100.00);
		}
	}

	public double getTotalHoursOf(Person person) {
		if (person == null) {
			return 0;
		}
		List<Double> results = em.createNamedQuery("ActivityReport.getHoursByPerson")
				.setParameter("personId", person.getId()).getResultList();
		if (results == null || results.isEmpty()) {
			return 0;
		} else {
			return (Math.round(results.get(0) * 100.00) / 100.00);
		}
	}

	public double getTotalHoursOf(Item item) {
		if (item == null) {
			return 0;
		}
		List<ItemActivityReport> iars = em.createNamedQuery("ItemActivityReport.findByItem")
				.setParameter("itemId", item.getId()).getResultList();
		double total = 0;
		// Adds up the hours of every activity report line of the item in memory rather than in the
		// query.
		for (ItemActivityReport iar : iars) {
			total += iar.getNbrhours();
		}
		return (Math.round(total * 100.00) / 100.00);
	}

	public double getTotalETCsOf(Version version, boolean showFinalStateItems) {
		if (version == null) {
			return 0;
		}
		// Adds up the ETC of each item's current state; when showFinalStateItems is false, items
		// in a final state add nothing.
		List<ItemState> its = getCurrentItemsOfVersion(version, showFinalStateItems);
		double total = 0;
		for (ItemState itemState : its) {
			total += itemState.getEtc();
		}
		return (Math.round(total * 100.00) / 100.00);
	}

	public double getTotalHoursOf(Product product) {
		if (product == null) {
			return 0;
		}
		List<ItemActivityReport> iars = em.createNamedQuery("ItemActivityReport.findByProduct")
				.setParameter("productId", product.getId()).getResultList();
		double total = 0;
		for (ItemActivityReport iar : iars) {
			total += iar.getNbrhours();
		}
		return (Math.round(total * 100.00) / 100.00);
	}

	/**
	 * a longer source is cut to maxSize - 3 characters followed by "..."
	 */
	public String fitString(String source, int maxSize) {
		if (source == null) {
			return source;
		}
		if (source.length() <= maxSize) {
			return source;
		} else {
			return source.substring(0, maxSize - 3) + "...";
		}
	}

	public Date getCRCreationDate(ClientRequest cr) {
		if (cr == null) {
			return null;
		}
		List<Date> results = em.createNamedQuery("ClientRequest.findCreationDate").setParameter("crId", cr.getId())
				.getResultList();
		if (results == null || results.isEmpty()) {
			return null;
		} else {
			return results.get(0);
		}
	}

	public State getFirstState(Long laneId) {
		List<State> results = em.createNamedQuery("State.findFirstForSpecificLane").setParameter("laneId", laneId)
				.getResultList();
		if (results.isEmpty()) {
			return null;
		} else {
			return results.get(0);
		}
	}

	public State getFinalState(Long laneId) {
		List<State> results = em.createNamedQuery("State.findFinalForSpecificLane").setParameter("laneId", laneId)
				.getResultList();
		if (results.isEmpty()) {
			return null;
		} else {
			return results.get(0);
		}
	}

	public List<State> getFinalStates(long methodologyId) {
		return em.createNamedQuery("State.findFinal").setParameter("methodologyId", methodologyId)
				.getResultList();
	}

	public List<ItemState> getCurrentItemsOfProject(long projectId, boolean recurrent) {
		// Includes final-state items by default.
		return getCurrentItemsOfProject(projectId, recurrent, true);
	}

	public List<ItemState> getCurrentItemsOfProject(long projectId, boolean recurrent, boolean showFinalStateItems) {
		// Hides dismissed items by default.
		return getCurrentItemsOfProject(projectId, recurrent, showFinalStateItems, false);
	}

	public List<ItemState> getCurrentItemsOfProject(long projectId, boolean recurrent,
			boolean showFinalStateItems, boolean showDismissedItems) {
		// The flag only chooses between two named queries; projectId, recurrent and showDismissed
		// are bound the same way in both.
		if (showFinalStateItems) {
			return em.createNamedQuery("ItemState.findLatestByProjectAndRecurrent")
					.setParameter("projectId", projectId).setParameter("recurrent", recurrent)
					.setParameter("showDismissed", showDismissedItems).getResultList();
		} else {
			return em.createNamedQuery("ItemState.findNonFinalLatestByProjectAndRecurrent")
					.setParameter("projectId", projectId).setParameter("recurrent", recurrent)
					.setParameter("showDismissed", showDismissedItems).getResultList();
		}
	}

	public List<ItemState> getCurrentItemsOfVersion(Version version) {
		return getCurrentItemsOfVersion(version, true);
	}

	@SuppressWarnings("unchecked")
	private List<ItemState> _getAllItemStates(Version version) {
		return em.createNamedQuery("ItemState.findLatestByVersion").setParameter("versionId", version.getId())
				.getResultList();
	}

	/**
	 * Requires a non-null version, because its id is read without a check.
	 */
	public List<ItemState> getCurrentItemsOfVersion(Version version, boolean showFinalStateItems) {
		List<ItemState> allItemStates;
		if (!showFinalStateItems) {
			allItemStates = em.createNamedQuery("ItemState.findNonFinalByVersion")
					.setParameter("versionId", version.getId()).getResultList();
		} else {
			allItemStates = _getAllItemStates(version);
		}
		return allItemStates;
	}

	public String productOrVersionNameForItem(ItemState itemState) {
		if (itemState == null) {
			return null;
		}
		if (itemState.getProduct() == null) {
			return null;
		}
		// Gives the product name, with " v" and the version name added when a version is set:
		// product Core with version 2.1 gives "Core v2.1". It returns null when there is no
		// product.
		return itemState.getProduct().getName()
				+ (itemState.getVersion() != null ? " v" + itemState.getVersion().getName() : "");
	}

	public List<EventVO> getVersionEvents(Version version) {
		List<EventVO> events = new LinkedList<EventVO>();
		// The release date takes priority over the target date, so the list holds at most one
		// event and is empty when neither date is set.
		if (version.getReleaseDate() != null) {
			events.add(new EventVO(version.getReleaseDate(), "Release"));
		} else if (version.getTargetDate() != null) {
			events.add(new EventVO(version.getTargetDate(), "Target release date"));
		}
		return events;
	}

	public Project getProjectByGrp(long grpId) {
		List<Project> projects = em.createNamedQuery("Project.getByGrp").setParameter("grpId", grpId)
				.getResultList();
		if (projects != null && !projects.isEmpty()) {
			return projects.get(0);
		}
		return null;
	}

	public void setCustomProjectSecurityTemplate(long grpId) {
		// When no project belongs to the group, nothing is merged and no event is raised.
		Project project = getProjectByGrp(grpId);
		if (project != null) {
			project.setSecurityTemplateName("Custom");
			em.merge(project);
			events.raiseEvent("SecurityChanged", new Object[]{});
		}
	}

	public void setCustomClientSecurityTemplate(long grpId) {
		Project project = getProjectByGrp(grpId);
		if (project != null) {
			project.setClientTemplateName("Custom");
			em.merge(project);
			events.raiseEvent("SecurityChanged", new Object[]{});
		}
	}

	public String getNextItemShortName(Project project) {
		// Returns the number from before the increment: with itemSeq 41 the caller gets "41" and
		// the project is merged with 42.
		int currentShortNumber = project.getItemSeq();
		project.setItemSeq(currentShortNumber + 1);
		em.merge(project);
		return String.valueOf(currentShortNumber);
	}

	public String enc(String text) {
		// Escapes XML special characters such as < and & through Commons Lang.
		return StringEscapeUtils.escapeXml(text);
	}

	public List<State> getStates(ItemState itemState) {
		if (itemState == null) {
			// Returns the shared immutable empty list, so callers must not add to it.
			return Collections.EMPTY_LIST;
		}
		List<State> states;
		if (itemState.getItem() != null && itemState.getItem().getType() != null) {
			// copied, as the lane lookup may return an immutable empty list
			states = new LinkedList<State>(getStates(itemState.getItem().getType().getLane()));
		} else {
			states = new LinkedList<State>();
		}
		State currentState = itemState.getState();
		// The item's current state is added at the end when the lane does not already list it, so
		// a state outside the lane still shows up; the check uses State.equals.
		if (!states.contains(currentState)) {
			states.add(currentState);
		}
		return states;
	}

	public List<State> getStates(Lane lane) {

		if (lane == null) {
			// Like the null item-state case, this gives the immutable empty list, which is why
			// getStates(ItemState) copies the result before adding to it.
			return Collections.EMPTY_LIST;
		}
		return em.createNamedQuery("State.findByLaneOrderedByOrder").setParameter("laneId", lane.getId())
				.getResultList();
	}

	public void dismiss(Project project) {
		project.setDismissed(true);
		em.merge(project);
		// Flushes before raising ProjectChanged so the dismissed flag is written to the database
		// before observers react.
		em.flush();
		events.raiseEvent("ProjectChanged");
	}

	public void reactivate(Project project) {
		project.setDismissed(false);
		em.merge(project);
		em.flush();
		events.raiseEvent("ProjectChanged");
	}
	
	public boolean isBehindSchedule(Version version) {
		boolean late;
		// A version with no target date, or one that is already released, is never behind
		// schedule.
		if (version.getTargetDate() == null) {
			late = false;
		} else if (version.getReleaseDate() != null) {
			late = false;
		} else {
			late = new Date().after(version.getTargetDate());
		}
		return late;
	}

	public boolean wasDeliveredLate(Version version) {
		boolean late;
		if (version.getTargetDate() == null || version.getReleaseDate() == null) {
			late = false;
		} else {
			// Late only when the release is strictly after the target; a release at exactly the
			// target instant is not late.
			late = version.getTargetDate().before(version.getReleaseDate());
		}
		return late;
	}

	public String getPlural(boolean isPlural, String singleValue, String pluralValue) {
		return isPlural ? pluralValue : singleValue;
	}

	

	public boolean hasAdmin() {
		List<Person> persons = em.createNamedQuery("Person.findAdmins").getResultList();
		if (persons != null && !persons.isEmpty()) {
			return true;
		}
		return false;
	}

	public Week getOrCreateWeek(Date date) {
		Calendar cal = new ISOCalendar();
		cal.setTime(date);
		// The year comes from getWeekYear, so a December day in week 1 is filed under week 1 of
		// the next year, not week 1 of its own calendar year.
		int year = getWeekYear(cal);
		int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
		Query query = em.createNamedQuery("Week.findByYearAndByNumber");
		query.setParameter("year", year);
		query.setParameter("number", weekOfYear);
		List<Week> weeks = query.getResultList();
		Week week;
		// A missing week is created and persisted, so the Week returned is managed in both
		// branches.
		if (weeks.isEmpty()) {
			week = new Week();
			week.setYear(year);
			week.setNumber(weekOfYear);
			em.persist(week);
		} else {
			week = weeks.get(0);
		}

		return week;
	}
	
	public double getCost(Project project){
		List<Object[]> costEntries = em.createNamedQuery("Project.getCosts").setParameter("projectId", project.getId()).getResultList();
		double costs= 0.0;
		for (Object[] costEntry : costEntries) {
			Double costPerHour = (Double)costEntry[0];
			Double nbrHours = (Double)costEntry[1];
			costs += costPerHour*nbrHours;
		}
		return costs;
	}
	
	public String getCurrencyPattern(Project project){
		String pattern;
		String defaultPattern = messages.get("global_currency_default_pattern");
		// A null or empty currency leaves the default pattern as it is. Otherwise the currency
		// goes after the pattern when isCurrencyRight is true (pattern plus " EUR") and before it
		// when false.
		if (project.getCurrency() != null && project.getCurrency().length()>0) {
			if (project.isCurrencyRight()) {
				pattern = defaultPattern + " " + project.getCurrency();
			} else {
				pattern = project.getCurrency() + " " + defaultPattern;
			}
		} else {
			pattern = defaultPattern;
		}
		return pattern;
	}
	
	public State getNextState(State state){
		List<State> results = em.createNamedQuery("State.findNext").setParameter("stateId", state.getId())
				.getResultList();
		// Null when nothing follows the given state.
		if (results != null && !results.isEmpty()) {
			return results.get(0);
		} else {
			return null;
		}
	}
}
