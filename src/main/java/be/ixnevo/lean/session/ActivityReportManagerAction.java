/*
 * Backs a conversation-scoped screen for one project's activity reports: it edits a single report
 * and keeps a grid of reports keyed by week, then person, over a date window.
 * updateFilteredReports widens startWeekDay and endWeekDay to whole Monday-to-Sunday weeks. It
 * then fills the grid, the persons list and one Week per window week, which the getters read. The
 * grid is rebuilt on the next read after refreshFilteredActivityReports clears it, and whenever
 * the base class's writes raise ActivityReportChanged.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ActivityReport;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Week;
import be.ixnevo.lean.utils.date.ISOCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateful;
import javax.persistence.Query;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

/**
 * Stateful manager for activity reports.
 */
@Stateful
@Name("activityReportManager")
@Scope(ScopeType.CONVERSATION)
public class ActivityReportManagerAction extends AbstractManager<ActivityReport>
        implements ActivityReportManager {

    @In private Person person;
    @In(create = true)
    private Factories factories;
    /* used to compute week: */
    private Date weekDay;
    private Date startWeekDay;
    private Date endWeekDay;

    /**
     * Null means stale; getFilteredActivityReports rebuilds it on the next read.
     */
    private Map<Week, Map<Person, ActivityReport>> filteredActivityReports;
    private List<Person> filteredPersons;
    private List<Week> filteredWeeks;

    @In(create = true) private ActivityReportSelection activityReportSelection;
    @In private Project project;
    @In(create = true)
    private Utilities utilities;
    @In
    private FacesMessages facesMessages;

    // ========================================================================
    // Initializers
    // ========================================================================

    @Create
    public void init() {

        // Sets a ten-week window: the end is the Monday from getLastMonday() and the start is nine
        // weeks (63 days) earlier, so the window holds ten Mondays. The end comes from a second
        // call because the first Calendar was moved back.
        Calendar tenWeeksAgo = utilities.getLastMonday();
        tenWeeksAgo.add(Calendar.DATE, -7 * 9);
        startWeekDay = tenWeeksAgo.getTime();

        endWeekDay = utilities.getLastMonday().getTime();

        updateFilteredReports();
    }

    public String getManagedEntityName() {
        return "ActivityReport";
    }

    // ========================================================================
    // Entity state and actions
    // ========================================================================

    protected ActivityReport newInstance() {
        ActivityReport inst = new ActivityReport();
        inst.setPerson(person);
        inst.setWeek(utilities.getOrCreateWeek(new Date()));
        inst.setProject(project);
        inst.setTimestamp(new Date());
        return inst;
    }

    public ActivityReport getSelected() {
        return factories.getActivityReportSelected();
    }

    @Override
    public void add() {
        super.add();
        // Targets the Monday of the week before today's, using Monday-first weeks with at least
        // four days in week 1.
        Calendar now = new ISOCalendar();
        now.setTime(new Date());
        Calendar previousMonday = new ISOCalendar();
        previousMonday.setFirstDayOfWeek(Calendar.MONDAY);
        previousMonday.setMinimalDaysInFirstWeek(4);
        previousMonday.set(Calendar.YEAR, now.getWeekYear());
        previousMonday.set(Calendar.WEEK_OF_YEAR, now.get(Calendar.WEEK_OF_YEAR) - 1);
        previousMonday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        weekDay = previousMonday.getTime();
    }

    @Override
    public void edit() {
        super.edit();
        // Aligns weekDay with the report's existing week, so saveAndEdit sees no change unless
        // another day is picked.
        weekDay = utilities.getFirstDayOf(current.getWeek()).getTime();
    }

    @Override
    public void delete() {
        // Reloads the report's lines (hours logged in this conversation are not in its set), so
        // that removing the report cascades to them.
        em.refresh(em.merge(getSelected()));
        super.delete();
    }

    private boolean isDuplicate(ActivityReport ar, Week week) {
        // Counts as a duplicate when any report exists for the project, the report's person and
        // the given week.
        Query query = em.createNamedQuery("ActivityReport.findByProjectPersonAndByWeek");
        query.setParameter("projectId", project.getId());
        query.setParameter("personId", ar.getPerson().getId());
        query.setParameter("weekId", week.getId());
        List<ActivityReport> ars = (List<ActivityReport>) query.getResultList();
        return !ars.isEmpty();
    }

    public String saveAndEdit() {
        // Weeks are compared by identity, and an edited report's unchanged week returns null
        // without saving. When the week changed, or the report is new, and no report sits on the
        // week, the report is merged and the selection's outcome returned. On a duplicate a
        // resource-bundle message is queued and null keeps the user on the page.
        Week week = utilities.getOrCreateWeek(weekDay);
        if (week != current.getWeek() || current.getId() == 0) {
            if (!isDuplicate(current, week)) {
                current.setWeek(week);
                current = em.merge(current);
                super.save();
                return activityReportSelection.select(current);
            } else {
                facesMessages.addFromResourceBundle("message_actualsAlreadyReported");
            }
        }
        return null;
    }

    public Date getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(Date weekDay) {
        this.weekDay = weekDay;
    }

    public Date getStartWeekDay() {
        return startWeekDay;
    }

    public void setStartWeekDay(Date startWeekDay) {
        this.startWeekDay = startWeekDay;
    }

    public Date getEndWeekDay() {
        return endWeekDay;
    }

    public void setEndWeekDay(Date endWeekDay) {
        this.endWeekDay = endWeekDay;
    }

    public void refreshFilteredActivityReports() {
        filteredActivityReports = null;
    }

    public Map<Week, Map<Person, ActivityReport>> getFilteredActivityReports() {
        if (filteredActivityReports == null) {
            updateFilteredReports();
        }
        return filteredActivityReports;
    }

    /**
     * With create = false, the event only reaches an instance that already exists in the
     * conversation.
     */
    @Observer(value = "ActivityReportChanged", create = false)  // see AbstractManager.save(), etc
    public void updateFilteredReports() {
        // The start is snapped back to its week's Monday; its week number and week year are read
        // with Monday-first, four-day-minimum rules.
        Calendar cal = new ISOCalendar();
        cal.setTime(startWeekDay);
        Date startDate  = utilities.getMondayOf(cal).getTime();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);
        int startWeekNumber = cal.get(Calendar.WEEK_OF_YEAR);
        int startWeekYear = utilities.getWeekYear(cal);
        // The end is moved to its week's Sunday (Monday plus 6 days), and the week number and year
        // are read from that Sunday, so the window covers whole weeks.
        cal = new ISOCalendar();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);
        cal.setTime(endWeekDay);
        cal = utilities.getMondayOf(cal);
        cal.add(Calendar.DATE, 6);
        Date endDate = cal.getTime();
        int endWeekNumber = cal.get(Calendar.WEEK_OF_YEAR);
        int endWeekYear = utilities.getWeekYear(cal);
        Query q = em.createNamedQuery("ActivityReport.findExtendedFilteredReports");
        q.setParameter("projectId", project.getId()).
            setParameter("startWeekYear", startWeekYear).
            setParameter("startWeekNumber", startWeekNumber).
            setParameter("endWeekYear", endWeekYear).
            setParameter("endWeekNumber", endWeekNumber).
            setParameter("startDate", startDate).
            setParameter("endDate", endDate);
        List<ActivityReport> activityReports = (List<ActivityReport>) q.getResultList();
        filteredActivityReports = new HashMap<Week, Map<Person, ActivityReport>>();
        Map<Person, ActivityReport> weekMap = null;
        Week currentWeek = null;
        // Groups consecutive rows that share a Week instance into one person map, storing the map
        // each time the week changes. This relies on rows arriving ordered by week, since a week
        // met again later gets a new map that replaces the first. Within a week, a second report
        // for the same person replaces the first.
        for (ActivityReport ar : activityReports) {
            if (currentWeek == null || currentWeek != ar.getWeek()) {
                if (currentWeek != null) {
                    filteredActivityReports.put(currentWeek, weekMap);
                }
                currentWeek = ar.getWeek();
                weekMap = new HashMap<Person, ActivityReport>();
            }
            weekMap.put(ar.getPerson(), ar);
        }
        // Stores the last group; with no rows the grid stays an empty map, not null.
        if (currentWeek != null) {
            filteredActivityReports.put(currentWeek, weekMap);
        }
        filteredPersons = (List<Person>) em.createNamedQuery("Person.findFilteredPersons").
                setParameter("projectId", project.getId()).
                setParameter("startDate", startDate).
                setParameter("endDate", endDate).
                getResultList();
        // Adds one Week per Monday from startDate while before the end Sunday; a window from one
        // Monday to the Sunday 13 days later yields two weeks.
        filteredWeeks = new LinkedList<Week>();
        cal = new ISOCalendar();
        cal.setTime(startDate);
        Calendar calEnd = new ISOCalendar();
        calEnd.setTime(endDate);
        while (cal.before(calEnd)) {
            filteredWeeks.add(utilities.getOrCreateWeek(cal.getTime()));
            cal.add(Calendar.DATE, 7);
        }
    }

    public List<Person> getFilteredPersons() {
        return filteredPersons;
    }

    public List<Week> getFilteredWeeks() {
        return filteredWeeks;
    }

    public ActivityReport getFilteredActivityReport(Week week, Person person) {
        if (getFilteredActivityReports() == null) {
            return null;
        }
        // A week with no reports, or a person without a report that week, gives null.
        Map<Person, ActivityReport> weekMap = getFilteredActivityReports().get(week);
        if (weekMap == null) {
            return null;
        }
        return weekMap.get(person);
    }

    public ActivityReport getFilteredActivityReportByIds(long weekId, long personId) {
        if (getFilteredActivityReports() == null) {
            return null;
        }
        // The grid is keyed by entity instance, so this lookup relies on em.find returning the
        // same managed instances the grid was built from.
        Week week = em.find(Week.class, weekId);
        Person person = em.find(Person.class, personId);
        Map<Person, ActivityReport> weekMap = getFilteredActivityReports().get(week);
        if (weekMap == null) {
            return null;
        }
        return weekMap.get(person);
    }

    public double getTotalFilteredHoursFor(Person person) {
        if (getFilteredActivityReports() == null) {
            return 0.0;
        }
        double totalHours = 0.0;
        // Sums one entry per week for the person; a week where they did not report passes null to
        // utilities.getTotalHoursOf.
        for (Map<Person, ActivityReport> weekMap : getFilteredActivityReports().values()) {
            if (weekMap != null) {
                ActivityReport activityReport = weekMap.get(person);
                totalHours += utilities.getTotalHoursOf(activityReport);
            }
        }
        return totalHours;
    }

    public double getTotalFilteredHoursFor(Week week) {
        if (getFilteredActivityReports() == null) {
            return 0.0;
        }
        Map<Person, ActivityReport> weekMap = getFilteredActivityReports().get(week);
        if (weekMap == null) {
            return 0.0;
        }
        double totalHours = 0.0;
        for (ActivityReport activityReport : weekMap.values()) {
            totalHours += utilities.getTotalHoursOf(activityReport);
        }
        return totalHours;
    }
}
