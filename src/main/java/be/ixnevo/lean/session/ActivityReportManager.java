/*
 * Declares the local operations of the activity report manager. They cover editing one report
 * against a chosen week, and a filtered grid of reports by week and person between a start and an
 * end day, with hour totals per person and per week.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ActivityReport;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Week;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Interface to ActivityReportManager
 */
@Local
public interface ActivityReportManager extends Manager<ActivityReport> {

    void init();

    Date getWeekDay();

    void setWeekDay(Date weekDay);

    String saveAndEdit();

    Date getStartWeekDay();

    void setStartWeekDay(Date startWeekDay);

    Date getEndWeekDay();

    void setEndWeekDay(Date endWeekDay);

    void updateFilteredReports();

    List<Week> getFilteredWeeks();

    List<Person> getFilteredPersons();

    Map<Week, Map<Person, ActivityReport>> getFilteredActivityReports();

    ActivityReport getFilteredActivityReport(Week week, Person person);

    ActivityReport getFilteredActivityReportByIds(long weekId, long personId);

    /**
     * Clears the cached grid so the next read rebuilds it.
     */
    void refreshFilteredActivityReports();

    double getTotalFilteredHoursFor(Person person);

    double getTotalFilteredHoursFor(Week week);
}
