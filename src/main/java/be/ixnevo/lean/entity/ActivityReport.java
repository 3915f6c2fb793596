/*
 * Maps one person's weekly time sheet for a project to the LEAN.ACTIVITYREPORT table. Its hour
 * lines are ItemActivityReport rows that point back to the report. The named queries sum those
 * lines' nbrhours per report, per person, or per item and week, and select reports by project,
 * person, week or a week range. The mapping annotations sit on the getters, so JPA reads and
 * writes every column through these accessors rather than through the fields.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.validator.NotNull;

/**
 * The two filtered queries compare the year first and look at the week number only when the years
 * are equal. For start year 5 week 50 and end year 6 week 3, year 6 week 1 passes because 6 > 5
 * and, in the end year, 1 <= 3, while year 5 week 49 fails. Both sort by year, week, then person
 * initials. The extended query adds an EXISTS test on PersonInProject rows against :startDate and
 * :endDate, so all seven parameters must be bound.
 */
@Entity
@Table(name = "ACTIVITYREPORT", schema = "LEAN")
@SequenceGenerator(name = "AR_STORE", sequenceName = "LEAN.AR_SEQ")
@NamedQueries({
    // Each hour query groups its sum by the key it filters on, so a report, person or item with no
    // hour lines yields no row at all rather than a zero total. getHoursByItemAndWeek finds the
    // week through its year and number, not its id. findByProjectOrderedByID lists a project's
    // reports with the highest id first.
    @NamedQuery(name = "ActivityReport.getHoursByID", query = "SELECT SUM(iar.nbrhours) FROM ItemActivityReport iar WHERE iar.activityreport.id = :activityReportId GROUP BY iar.activityreport.id"),
    @NamedQuery(name = "ActivityReport.getHoursByPerson", query = "SELECT SUM(iar.nbrhours) FROM ItemActivityReport iar WHERE iar.activityreport.person.id = :personId GROUP BY iar.activityreport.person.id"),
    @NamedQuery(name = "ActivityReport.getHoursByItemAndWeek", query = "SELECT SUM(iar.nbrhours) FROM ItemActivityReport iar, Week week WHERE iar.activityreport.week.id = week.id AND week.year = :year AND week.number = :weekNumber AND iar.item.id = :itemId GROUP BY iar.item.id"),
    @NamedQuery(name = "ActivityReport.findByProjectOrderedByID", query = "SELECT ar FROM ActivityReport ar WHERE ar.project.id = :projectId ORDER BY ar.id DESC"),
    @NamedQuery(name = "ActivityReport.findByProjectPersonAndByWeek", query = "SELECT ar FROM ActivityReport ar WHERE ar.project.id = :projectId AND ar.person.id = :personId AND ar.week.id = :weekId"),
    @NamedQuery(name = "ActivityReport.findFilteredReports", query = "SELECT ar FROM ActivityReport ar, Week w, Person p  "
            + "WHERE ar.week = w.id AND "
            + "       ar.person = p.id AND "
            + "       ar.project.id = :projectId AND "
            + "       (w.year > :startWeekYear OR (w.year = :startWeekYear AND w.number >= :startWeekNumber)) AND "
            + "       (w.year < :endWeekYear OR (w.year = :endWeekYear AND w.number <= :endWeekNumber)) "
            + " ORDER BY w.year, w.number, p.initials"),
    @NamedQuery(name = "ActivityReport.findExtendedFilteredReports", query = "SELECT ar FROM ActivityReport ar, Week w, Person p  "
            + "WHERE ar.week = w.id AND "
            + "       ar.person = p.id AND "
            + "       ar.project.id = :projectId AND "
            + "       (w.year > :startWeekYear OR (w.year = :startWeekYear AND w.number >= :startWeekNumber)) AND "
            + "       (w.year < :endWeekYear OR (w.year = :endWeekYear AND w.number <= :endWeekNumber)) AND "
            + "       EXISTS(SELECT pip.id "
            + "              FROM PersonInProject pip "
            + "              WHERE pip.person = p.id AND "
            + "                    pip.project.id = :projectId AND "
            + "                    ((pip.startDate <= :startDate AND (pip.endDate >= :startDate OR pip.endDate is null)) OR "
            + "                    ((pip.endDate >= :endDate OR pip.endDate is null) AND pip.startDate <= :endDate))) "
            + " ORDER BY w.year, w.number, p.initials"),
})
public class ActivityReport implements Serializable {

    // Stays 0 until the AR_STORE generator draws a value from LEAN.AR_SEQ at persist time.
    private long id;
    private Date timestamp;
    private Person person;
    private Week week;
    private Project project;
    // Starts as an empty set so lines can be added to a new report without a null check. The
    // four-argument constructor replaces it with whatever set the caller passes.
    private Set<ItemActivityReport> itemactivityreports = new HashSet<>(0);

    public ActivityReport() {
    }

    // Neither constructor sets project or timestamp, which are mapped non-null and marked
    // @NotNull, so both must be set before the report is persisted.
    public ActivityReport(long id, Person person, Week week) {
        this.id = id;
        this.person = person;
        this.week = week;
    }

    public ActivityReport(long id, Person person, Week week, Set<ItemActivityReport> itemactivityreports) {
        this.id = id;
        this.person = person;
        this.week = week;
        this.itemactivityreports = itemactivityreports;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "AR_STORE")
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIMESTAMP", nullable = false, length = 26)
    @NotNull
    public Date getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    // Lazy many-to-one, so the Person is loaded on first access and must be read while the
    // persistence context is still open; week and project behave the same way.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PERSON", nullable = false)
    @NotNull
    public Person getPerson() {
        return this.person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "WEEK", nullable = false)
    @NotNull
    public Week getWeek() {
        return this.week;
    }

    public void setWeek(Week week) {
        this.week = week;
    }

    // Required link that the project queries filter on through ar.project.id.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROJECT", nullable = false)
    @NotNull
    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    // ItemActivityReport.activityreport is the owning side, so adding a line to this set alone
    // does not fill its foreign key; the back-reference must be set too. Because of cascade ALL,
    // persisting, merging or removing the report does the same to every line in this set.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "activityreport")
    public Set<ItemActivityReport> getItemactivityreports() {
        return this.itemactivityreports;
    }

    public void setItemactivityreports(Set<ItemActivityReport> itemactivityreports) {
        this.itemactivityreports = itemactivityreports;
    }
}
