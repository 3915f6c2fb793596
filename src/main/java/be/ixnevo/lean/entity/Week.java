/*
 * Persists one week, identified by a year and a week number, together with the activity reports
 * filed for it. Weeks are looked up by that pair through findByYearAndByNumber. Version's cost
 * queries order weeks by year first and number second.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.validator.NotNull;

@Entity
@Table(name = "WEEK", schema = "LEAN")
@SequenceGenerator(name = "WEEK_STORE", sequenceName = "LEAN.WEEK_SEQ")
@NamedQueries({
        @NamedQuery(name = "Week.findByYearAndByNumber", query = "SELECT w FROM Week w WHERE w.year = :year AND number = :number")
})
public class Week implements Serializable {

    // Week defines no equals or hashCode, so maps keyed by Week, as in
    // ActivityReportManagerAction, match by instance.
    private long id;
    // Week number within the year; ActivityReportManagerAction computes the numbers it queries
    // with Monday as first day and at least four days in week 1.
    private int number;
    private int year;
    // Starts empty so a new week has a non-null set. ActivityReport owns the link (mappedBy =
    // "week"), and CascadeType.ALL carries persist, merge and remove to the reports.
    private Set<ActivityReport> activityreports = new HashSet<ActivityReport>(0);

    public Week() {
    }

    public Week(long id, int number, int year) {
        this.id = id;
        this.number = number;
        this.year = year;
    }

    public Week(long id, int number, int year, Set<ActivityReport> activityreports) {
        this.id = id;
        this.number = number;
        this.year = year;
        this.activityreports = activityreports;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "WEEK_STORE")
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Column(name = "NUMBER", nullable = false)
    @NotNull
    public int getNumber() {
        return this.number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Column(name = "YEAR", nullable = false)
    @NotNull
    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "week")
    public Set<ActivityReport> getActivityreports() {
        return this.activityreports;
    }

    public void setActivityreports(Set<ActivityReport> activityreports) {
        this.activityreports = activityreports;
    }
}
