/*
 * Tracks which activity report is selected for the injected project within a conversation, keyed
 * by a person id and a week id. select takes a report and records its person and week ids.
 * getActivityReport later returns the cached report, or fetches or creates the one that matches
 * the current ids through getOrCreateActivityReport. setWeekId drops the cached report so that the
 * next read looks it up again.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ActivityReport;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Week;

import java.util.Date;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("activityReportSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ActivityReportSelectionAction implements ActivityReportSelection {

    private ActivityReport activityReport;

    private Long personId;

    private Long weekId;

    @In
    private Project project;

    @In(create=true) private ItemActivityReportManager itemActivityReportManager;

    @In
    private EntityManager em;

    public String select(ActivityReport selectedActivityReport) {
        // merge returns a managed instance, and that instance is the one kept, so later changes to
        // the report are tracked by this entity manager.
        this.activityReport = em.merge(selectedActivityReport);
        personId = activityReport.getPerson().getId();
        weekId = activityReport.getWeek().getId();

        // Navigation outcome string for the view layer.
        return "selectedActivityReport";
    }

    @Remove
    @Destroy
    public void remove() {
    }

    public Long getPersonId() {
        return personId;
    }

    private void resetActivityReport() {
        this.activityReport = null;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getWeekId() {
        return weekId;
    }

    public void setWeekId(Long weekId) {
        this.weekId = weekId;
        // Clearing the cache forces getActivityReport to look up the report for the new week.
        resetActivityReport();
    }

    public ActivityReport getActivityReport() {
        // Both ids must be non-null and positive. Otherwise whatever is cached, possibly null, is
        // returned unchanged.
        if ((personId != null) && (personId > 0) && (weekId != null) && (weekId > 0)) {
            // Looks the report up again when nothing is cached, or when the != checks on the
            // cached report's person id or week id succeed against the selected ids.
            if ((activityReport == null || activityReport.getPerson().getId() != personId)
                    || (activityReport.getWeek().getId() != weekId)) {
                activityReport = getOrCreateActivityReport(personId, weekId);
            }
        }
        return activityReport;
    }

    public ActivityReport getOrCreateActivityReport(Long personId, Long weekId) {
        // Matches on project, person and week. If several rows come back, only the first is used.
        List<ActivityReport> ars = em.createNamedQuery("ActivityReport.findByProjectPersonAndByWeek").setParameter("projectId", project.getId()).setParameter("personId", personId).setParameter("weekId", weekId).getResultList();
        ActivityReport activityReport;
        if (ars != null && !ars.isEmpty()) {
            activityReport = ars.get(0);
        } else {
            // No report exists yet, so a new one is built for the project, week and person,
            // stamped with the current time and persisted. The caller always gets a non-null
            // report.
            activityReport = new ActivityReport();
            activityReport.setProject(project);
            Week week = em.find(Week.class, weekId);
            Person person = em.find(Person.class, personId);

            activityReport.setPerson(person);
            activityReport.setWeek(week);
            activityReport.setTimestamp(new Date());
            em.persist(activityReport);
        }
        return activityReport;
    }

}
