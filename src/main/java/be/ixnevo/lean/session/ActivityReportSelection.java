/*
 * Declares the local interface for picking one activity report, by object or by person and week
 * ids, and returning the outcome of that choice.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ActivityReport;

import javax.ejb.Local;

/**
 * Interface to ActivityReportSelection
 */
@Local
public interface ActivityReportSelection {
    String select(ActivityReport activityReport);

    ActivityReport getActivityReport();

    void remove();

    Long getPersonId();

    void setPersonId(Long personId);

    Long getWeekId();

    void setWeekId(Long weekId);

    ActivityReport getOrCreateActivityReport(Long personId, Long weekId);
}
