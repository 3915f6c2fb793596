/*
 * Records a cost figure for one person in one project over a span running from a start Week to an
 * end Week, stored in LEAN.PERSONCOST. Person, project and both weeks are required lazy
 * many-to-one links. The queries compare weeks by the pair (year, number), year first. No equals
 * or hashCode is defined, so instances compare by object identity.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.validator.NotNull;

/**
 * Person to cost for a week span within a project.
 */
@Entity
@Table(name = "PERSONCOST", schema = "LEAN")
@SequenceGenerator(name = "PC_STORE", sequenceName = "LEAN.PC_SEQ")
@NamedQueries({
        // In findByProjectPersonAndWeeks, AND binds tighter than OR. A row matches when its start
        // week lies in [start, end], or when it starts at or before the start week and its end
        // week is at or after it: both end weeks count, as in the cost queries. For example, take
        // a range from week 10 to week 20 of one year. A cost starting at week 15 or 20 matches the
        // first test, a cost from week 5 to week 10 matches the second, and a cost from week 5 to
        // week 9 matches neither.
        @NamedQuery(name = "PersonCost.findByProjectAndPerson",
                query = "SELECT pc FROM PersonCost pc " //
                        + " WHERE pc.person.id = :personId AND " //
                        + "       pc.project.id = :projectId " //
                        + " ORDER BY pc.startWeek.year, pc.startWeek.number"),
        @NamedQuery(name = "PersonCost.findByProjectPersonAndWeeks",
                query = "SELECT pc FROM PersonCost pc, Week sw, Week ew " //
                        + " WHERE pc.person.id = :personId AND " //
                        + "       pc.project.id = :projectId AND " //
                        + "       pc.startWeek.id = sw.id AND " //
                        + "       pc.endWeek.id = ew.id AND " //
                        + "       ((sw.year > :startYear OR (sw.year = :startYear AND sw.number >= :startNumber)) AND " //
                        + "(sw.year < :endYear OR (sw.year = :endYear AND sw.number <= :endNumber)) OR " //
                        + "         " //
                        + "(sw.year < :startYear OR (sw.year = :startYear AND sw.number <= :startNumber)) AND " //
                        + "(ew.year > :startYear OR (ew.year = :startYear AND ew.number >= :startNumber)))" //
        )})
public class PersonCost implements Serializable {

    // Stays 0 until the PC_STORE sequence assigns it on persist.
    private long id;
    private Week startWeek;
    private Week endWeek;
    private Person person;
    private Project project;
    private double cost;
    private String comment;

    public PersonCost() {
    }

    // Only id and person are set here. The project and both weeks are declared non-null, so they
    // must be set before the row is saved.
    public PersonCost(long id, Person person) {
        this.id = id;
        this.person = person;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "PC_STORE")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PERSON", nullable = false)
    @NotNull
    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROJECT", nullable = false)
    @NotNull
    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "STARTWEEK", nullable = false)
    @NotNull
    public Week getStartWeek() {
        return startWeek;
    }

    public void setStartWeek(Week week) {
        this.startWeek = week;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ENDWEEK", nullable = false)
    @NotNull
    public Week getEndWeek() {
        return endWeek;
    }

    public void setEndWeek(Week week) {
        this.endWeek = week;
    }

    // Stored as a non-null double column. Being a primitive, it reads as 0.0 when never set.
    @Column(name = "COST", nullable = false, precision = 53, scale = 0)
    @NotNull
    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    @Column(name = "COMMENT", nullable = true)
    public String getComment() {
        return comment;
    }

    // The comment is the only optional column of this entity.
    public void setComment(String comment) {
        this.comment = comment;
    }
}
