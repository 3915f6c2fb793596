/*
 * Assigns a person a role on an item, optionally limited to a window of time and annotated with a
 * free comment, stored in LEAN.ITEMROLE with ids from LEAN.IR_SEQ. Person, item and role are
 * required lazy links. The named queries select roles by item, by project and person, by whether
 * the item has not reached the last state of its lane, by whether an assignment for the role
 * matches the item's current state, and by whether the role is active now; all but the last skip
 * dismissed items.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;
import java.util.Date;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.validator.NotNull;

/**
 * Class mapping ItemRole to database
 */
@Entity
@Table(name = "ITEMROLE", schema = "LEAN")
@SequenceGenerator(name = "IR_STORE", sequenceName = "LEAN.IR_SEQ")
@NamedQueries({
	// findNonFinalByProjectAndPerson finds each item's latest state (no later ItemState timestamp)
	// and keeps it only when that state's order is below the highest order in the same lane: in a
	// lane with orders 1, 2 and 3, an item at 2 stays and one at 3 is dropped.
	// findWithActiveAssignmentByPersonAndProject pairs the role with an Assignment for the item's
	// latest state, matching forReview true only when that state has a validationTargetState and
	// false only when it has none; DISTINCT removes duplicates from the joins.
	@NamedQuery(name = "ItemRole.findByItem", query = "SELECT ir FROM ItemRole ir " +
	" WHERE ir.item.dismissed = FALSE AND " + 
	"       ir.item.id = :itemId " +
	" ORDER BY ir.role.name"),
	@NamedQuery(name = "ItemRole.findByProjectAndPerson", query = "SELECT ir FROM ItemRole ir, Item i " +
	" WHERE ir.item.id = i.id AND" +
	"       i.dismissed = FALSE AND " + 
	"       i.project.id = :projectId AND " +
	"       ir.person.id = :personId " +
	" ORDER BY ir.role.name"),
	@NamedQuery(name = "ItemRole.findNonFinalByProjectAndPerson", query = "SELECT ir FROM ItemRole ir, Item i, ItemState its, State s " +
	" WHERE ir.item.id = i.id AND" +
	"       i.dismissed = FALSE AND " +
	"       i.project.id = :projectId AND " +
	"       ir.person.id = :personId AND " +
	"       its.item = i.id AND " +
	"       NOT EXISTS(SELECT its2.timestamp FROM ItemState its2 WHERE its2.item.id = i.id AND its2.timestamp > its.timestamp) AND" +
	"       its.state.id = s.id AND" +
	"       s.order < (SELECT max(s2.order) FROM State s2 WHERE s2.lane.id = its.state.lane.id)" +
	" ORDER BY ir.role.name"),
	@NamedQuery(name = "ItemRole.findWithActiveAssignmentByPersonAndProject", query = "SELECT DISTINCT ir FROM ItemRole ir, Assignment a, ItemState ist, Item i " +
	" WHERE ir.item.id = i.id AND " +
	"       i.dismissed = FALSE AND " +
	"       ir.item = ist.item AND " +
	"       ir.person.id = :personId AND " +
	"       i.project.id = :projectId AND " + 
	"       a.role = ir.role AND " +
	"       (ir.startDate IS NULL OR ir.startDate <= current_timestamp ) AND " +
	"       (ir.endDate IS NULL OR ir.endDate >= current_timestamp ) AND " + 
	"       a.state = ist.state AND " + 
	"       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE ist.item = is2.item AND is2.timestamp > ist.timestamp) AND " +
	"       ((NOT(ist.validationTargetState IS NULL) AND a.forReview = TRUE) OR " +
	"       (ist.validationTargetState IS NULL AND a.forReview = FALSE))" +
	" ORDER BY ir.role.id"),
	@NamedQuery(name = "ItemRole.findActiveRolesByItem", query = "SELECT ir FROM ItemRole ir " +
	" WHERE " +
	"(( startdate < now() AND enddate > now() AND enddate IS NOT NULL ) OR " +
	"(startdate < now() AND enddate IS NULL)) AND " +
	"ir.item.dismissed = FALSE AND " +
	" ir.item.id = :itemId " +
	" ORDER BY ir.role.name"),
	@NamedQuery(name = "ItemRole.findActiveRolesByItemAndPerson", query = "SELECT ir FROM ItemRole ir " +
	" WHERE " +
	"(( startdate < now() AND enddate > now() AND enddate IS NOT NULL ) OR " +
	"(startdate < now() AND enddate IS NULL)) AND " +
	" ir.item.id = :itemId AND " +
	" ir.person.id = :personId " +
	" ORDER BY ir.role.name")
})
public class ItemRole implements Serializable {
	private long id;
	// Required by the column. findWithActiveAssignmentByPersonAndProject accepts a start equal to
	// now, while the findActiveRoles queries need it strictly earlier, so a role starting at this
	// instant appears only in the former.
	private Date startDate;
	// Null means open-ended; a set value is likewise inclusive in one query and exclusive in the
	// findActiveRoles queries.
	private Date endDate;
	private Person person;
	private Item item;
	private Role role;
	private String comment;
	
	/**
	 * Default simplest constructor needed by ejb
	 */
	public ItemRole(){}

	/**
	 * Simplest constructor for ItemRole
	 * @param id of the ItemRole
	 * @param person of the ItemRole
	 * @param item of the ItemRole
	 * @param role of the ItemRole
	 */
	public ItemRole(long id, Person person, Item item, Role role) {
		// Leaves startDate, endDate and comment unset; startDate has to be set before persisting
		// because its column is NOT NULL.
		this.id = id;
		this.person = person;
		this.item = item;
		this.role = role;
	}
	
	/**
	 * Fully detailed constructor
	 * @param id of the ItemRole
	 * @param person of the ItemRole
	 * @param item of the ItemRole
	 * @param role of the ItemRole
	 * @param comment of the ItemRole
	 */
	public ItemRole(long id, Person person, Item item, Role role, String comment) {
		this.id = id;
		this.person = person;
		this.item = item;
		this.role = role;
		this.comment = comment;
	}
	
	/**
	 * Method to retrieve the ID in the database
	 * @return the id in the database
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "IR_STORE")
	public long getId() {
		// The @Id on this getter makes JPA use property access, so mapping annotations belong on
		// getters and each persistent value needs a setter.
		return id;
	}

	/**
	 * Method to set the id in the database
	 * @param id of the ItemRole
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Method to retrieve the start date of the ItemRole
	 * @return the start date
	 */
	@Temporal( TemporalType.TIMESTAMP)
	@Column(name = "STARTDATE", nullable = false, length = 26)
	@NotNull
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Method to set the start date of the ItemRole
	 * @param startDate of the ItemRole
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Method to retrieve the end date of the ItemRole
	 * @return the end date
	 */
	@Temporal( TemporalType.TIMESTAMP)
	@Column(name = "ENDDATE", nullable = true, length = 26)
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Method to set the end date of the ItemRole
	 * @param endDate of the ItemRole
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Method to retrieve the person to which this role is assigned to
	 * @return the person
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PERSON", nullable = false)
	@NotNull
	public Person getPerson() {
		// Lazy: may return an uninitialised proxy that needs an open persistence context.
		return person;
	}

	/**
	 * Method to set the person who has the role for the item in the role
	 * @param person of the ItemRole
	 */
	public void setPerson(Person person) {
		this.person = person;
	}

	/**
	 * Method to retrieve the item linked to this ItemRole
	 * @return the item 
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ITEM", nullable = false)
	@NotNull
	public Item getItem() {
		return item;
	}

	/**
	 * Method to set the itemrole's item association
	 * @param item of the ItemRole
	 */
	public void setItem(Item item) {
		this.item = item;
	}

	/**
	 * Method to retrieve the role of this item role
	 * @return the role
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ROLE", nullable = false)
	@NotNull
	public Role getRole() {
		// Named queries sort by the role's name, or by its id for the assignment query.
		return role;
	}

	/**
	 * Method to set the role of this item role
	 * @param role of the ItemRole
	 */
	public void setRole(Role role) {
		this.role = role;
	}
	
	/**
	 * Method to retrieve a free comment
	 * @return the free comment
	 */
	@Column(name = "COMMENT", nullable = true)
	public String getComment() {
		// Optional; only the five-argument constructor and this setter fill it.
		return comment;
	}

	/**
	 * Method to set a free comment
	 * @param comment of the ItemRole
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
}
