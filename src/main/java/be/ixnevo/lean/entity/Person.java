/*
 * Maps one user of the application to the LEAN.PERSON table and gives the named queries used to
 * list, authenticate and look up people. A person counts as validated only while validationCode is
 * 0: findAuthenticated requires 0 and findNotValidatedByLogin requires any other value. The
 * dismissed flag hides a person from every listing query except where showDismissed is true.
 * Project membership is read through PersonInProject date windows, either at the current time or
 * against a requested range. The four one-to-many sets are owned by the child entities through
 * their person property and are cascaded from here.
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

import org.hibernate.validator.Email;
import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;

/**
 * The mapping annotations sit on the getters, so JPA uses property access. It reads and writes
 * state through these getters and setters, and JPQL property names follow the getter names, such
 * as itemstates rather than the field name itemStates. Ids come from the LEAN.PERSON_SEQ sequence
 * through the PERSON_STORE generator.
 */
@Entity
@Table(name = "PERSON", schema = "LEAN")
@SequenceGenerator(name = "PERSON_STORE", sequenceName = "LEAN.PERSON_SEQ")
@NamedQueries({
        // getOrderedByFirstNameAndByLastName returns everyone when showDismissed is true and only
        // active people when it is false. findFilteredPersons keeps a person who has a membership
        // in the project that covers startDate or covers endDate, and DISTINCT collapses people
        // with several matching memberships. findInProject and findNotInProject use a membership
        // that began strictly before now and ends after now or has no end. For example, a
        // membership with a null endDate and a past startDate counts as current.
        @NamedQuery(name = "Person.getAllOrderedByInitials",
                query = "SELECT p FROM Person p " + "WHERE p.dismissed = FALSE " + "ORDER BY p.initials"),
        @NamedQuery(name = "Person.getOrderedByFirstNameAndByLastName",
                query = "SELECT p FROM Person p "  //
                        + "WHERE (p.dismissed = FALSE) OR (p.dismissed = :showDismissed) " + "ORDER BY p.firstName, p.lastName"),

        @NamedQuery(name = "Person.findAuthenticated",
                query = "SELECT p FROM Person p where p.login=:login and p.password=:password and p.validationCode=0"),
        @NamedQuery(name = "Person.findByLogin", query = "SELECT p FROM Person p WHERE p.login=:login"),
        @NamedQuery(name = "Person.findByEmail", query = "SELECT p FROM Person p WHERE p.email=:email"),
        @NamedQuery(name = "Person.findNotValidatedByLogin",
                query = "SELECT p FROM Person p WHERE p.login=:login AND NOT(p.validationCode=0)"),
        @NamedQuery(name = "Person.findFilteredPersons",
                query = "SELECT DISTINCT p FROM Person p, PersonInProject pip "  //
                        + "WHERE pip.person = p.id AND "  //
                        + "      pip.project.id = :projectId AND "  //
                        + "      p.dismissed = FALSE AND "
                        + "      ((pip.startDate <= :startDate AND (pip.endDate >= :startDate OR pip.endDate is null)) OR "  //
                        + "      ((pip.endDate >= :endDate OR pip.endDate is null) AND pip.startDate <= :endDate)) "
                        + "ORDER BY p.initials"),
        @NamedQuery(name = "Person.findInProject",
                query = "SELECT p FROM Person p " + " WHERE EXISTS(SELECT pp FROM PersonInProject pp "
                        + "                  WHERE pp.person.id = p.id AND " + "                        p.dismissed = FALSE AND "
                        + "                        pp.project.id = :projectId AND "
                        + "                        pp.startDate < CURRENT_TIMESTAMP AND "
                        + "                        (pp.endDate > CURRENT_TIMESTAMP OR pp.endDate IS NULL)) " + " ORDER BY p.login"),
        @NamedQuery(name = "Person.findNotInProject",
                query = "SELECT p FROM Person p " + " WHERE p.dismissed = FALSE AND NOT EXISTS(SELECT pp FROM PersonInProject pp "
                        + "                  WHERE pp.person.id = p.id AND "
                        + "                        pp.project.id = :projectId AND "
                        + "                        pp.startDate < CURRENT_TIMESTAMP AND "
                        + "                        (pp.endDate > CURRENT_TIMESTAMP OR pp.endDate IS NULL)) " + " ORDER BY p.login"),
        @NamedQuery(name = "Person.findAdmins",
                query = "SELECT p FROM Person p " + " WHERE admin = true " + " ORDER BY p.id")})
public class Person implements Serializable {

    // This stays 0 until the sequence assigns a value on persist, and equals and hashCode depend
    // on it.
    private long id;
    private String login;
    private String password;
    private String firstName;
    private String lastName;
    private String initials;
    private String email;
    // A value of 0 marks the account as validated, as the authentication and not-validated queries
    // test. Any other value keeps the person out of findAuthenticated.
    private int validationCode;
    // Dismissed people stay in the table but are filtered out by the listing and project queries.
    private boolean dismissed;
    private boolean admin;
    private boolean reports;
    private boolean showInfoPanels;

    // These start as empty sets so a newly built Person never returns null collections. A loaded
    // entity may have them replaced through the setters.
    private Set<ItemState> itemStates = new HashSet<>(0);
    private Set<ActivityReport> activityreports = new HashSet<>(0);
    private Set<ItemTagState> itemTagStates = new HashSet<>(0);
    private Set<PersonInProject> personInProjects = new HashSet<>(0);

    public Person() {}

    public Person(long id, String firstName, String lastName, String initials) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.initials = initials;
    }

    // The given sets are stored as passed, not copied, so later changes to them show through this
    // entity. personInProjects keeps its empty default.
    public Person(long id, String firstName, String lastName, String initials,
                  Set<ItemState> itemStates, Set<ActivityReport> activityreports,
                  Set<ItemTagState> itemTagStates) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.initials = initials;
        this.itemStates = itemStates;
        this.activityreports = activityreports;
        this.itemTagStates = itemTagStates;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "PERSON_STORE")
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @NotNull
    @Column(name = "REPORTS", nullable = false)
    public boolean isReports() {
        return this.reports;
    }

    public void setReports(boolean reports) {
        this.reports = reports;
    }

    @NotNull
    @Column(name = "DISMISSED", nullable = false)
    public boolean isDismissed() {
        return this.dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    @NotNull
    @Column(name = "ADMIN", nullable = false)
    public boolean isAdmin() {
        return this.admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    @NotNull
    @Column(name = "SHOWINFOPANELS", nullable = false)
    public boolean isShowInfoPanels() {
        return this.showInfoPanels;
    }

    public void setShowInfoPanels(boolean showInfoPanels) {
        this.showInfoPanels = showInfoPanels;
    }

    // findByLogin relies on this unique constraint to return at most one row.
    @NotNull
    @Column(name = "LOGIN", nullable = false, unique = true)
    public String getLogin() {
        return this.login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @NotNull
    @Column(name = "PASSWORD", nullable = false)
    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @NotNull
    @Column(name = "FIRSTNAME", nullable = false)
    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @NotNull
    @Column(name = "LASTNAME", nullable = false)
    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    // @Length checks the 8-character limit during validation, before the value reaches the
    // 8-character column.
    @NotNull
    @Column(name = "INITIALS", nullable = false, length = 8)
    @Length(max = 8)
    public String getInitials() {
        return this.initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    // The value must be non-null, well-formed per @Email and at most 256 characters.
    @NotNull
    @Column(name = "EMAIL", nullable = false, length = 256)
    @Email
    @Length(max = 256)
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @NotNull
    @Column(name = "VALIDATIONCODE", nullable = false)
    public int getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(int validationCode) {
        this.validationCode = validationCode;
    }

    // CascadeType.ALL means persisting, merging or removing a Person does the same to its item
    // states. The set is lazy, so it is read from the database on first access.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY,
            mappedBy = "person")
    public Set<ItemState> getItemstates() {
        return this.itemStates;
    }

    public void setItemstates(Set<ItemState> itemStates) {
        this.itemStates = itemStates;
    }

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY,
            mappedBy = "person")
    public Set<ActivityReport> getActivityreports() {
        return this.activityreports;
    }

    public void setActivityreports(Set<ActivityReport> activityreports) {
        this.activityreports = activityreports;
    }

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY,
            mappedBy = "person")
    public Set<ItemTagState> getItemtagstates() {
        return this.itemTagStates;
    }

    public void setItemtagstates(Set<ItemTagState> itemTagStates) {
        this.itemTagStates = itemTagStates;
    }

    // These are the rows the project queries search through PersonInProject, and with
    // CascadeType.ALL they are removed together with the person.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY,
            mappedBy = "person")
    public Set<PersonInProject> getPersonInProjects() {
        return personInProjects;
    }

    public void setPersonInProjects(Set<PersonInProject> personInProjects) {
        this.personInProjects = personInProjects;
    }

    // Equality depends only on id. Every unsaved Person has id 0, so all unsaved instances compare
    // equal to each other.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Person)) return false;

        Person person = (Person) o;

        return id == person.id;

    }

    // This folds the 64-bit id into 32 bits by xoring the high half into the low half. For
    // example, id 5 gives 5, and id 2^32+1 gives (2^32+1) ^ 1 = 2^32, which casts to 0. The value
    // changes once the sequence assigns an id.
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
