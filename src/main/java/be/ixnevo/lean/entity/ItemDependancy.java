/*
 * Records that one item (dependant) depends on another (dependsOn) from startDate onward, with the
 * person who created the link and, optionally, the person who removed it. A dependency counts as
 * current while its endDate is null or still later than the database's current timestamp; both
 * named queries use that test, one from each side of the link, and order by start date. No
 * constructor is declared, so instances start empty and are filled through the setters, with the
 * id drawn from LEAN.ID_SEQ on persist.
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
 * Class mapping item dependencies to the database
 */
@Entity
@Table(name = "ITEMDEPENDANCY", schema = "LEAN")
@SequenceGenerator(name = "ID_STORE", sequenceName = "LEAN.ID_SEQ")
@NamedQueries({
	// findCurrentDependantByItem returns current rows in which the given item is the dependant,
	// that is, what it depends on; findCurrentDependsOnByItem returns rows in which it is depended
	// upon. The end test is strict, so a row whose endDate equals the current timestamp is already
	// excluded.
	@NamedQuery(name = "ItemDependancy.findCurrentDependantByItem", query = "SELECT id FROM ItemDependancy id " +
	" WHERE dependant.id = :itemId AND " +
	"       (endDate is null OR current_timestamp() < endDate ) " +
	" ORDER BY startDate"),
	@NamedQuery(name = "ItemDependancy.findCurrentDependsOnByItem", query = "SELECT id FROM ItemDependancy id " +
	" WHERE id.dependsOn.id = :itemId AND " +
	"       (endDate is null OR current_timestamp() < endDate) " +
	" ORDER BY id.startDate")
})
public class ItemDependancy implements Serializable {
	private long id;
	private Item dependant;
	private Item dependsOn;
	private Date startDate;
	// Null means the dependency has no end; a set value ends it at that instant.
	private Date endDate;
	private Person creator;
	// Nullable and lazy, unlike creator, which the mapping requires.
	private Person deletor;
	private String comment;

	/**
	 * Method to retrieve the database ID
	 * @return the database ID
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ID_STORE")
	public long getId() {
		return id;
	}

	/**
	 * Method to set the database ID
	 * @param id of the item dependancy
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Method to retrieve the dependant item
	 * @return the dependant item
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DEPENDANT", nullable = false)
	@NotNull
	public Item getDependant() {
		return dependant;
	}

	/**
	 * Method to set the dependant item
	 * @param dependant Item of the item dependancy
	 */
	public void setDependant(Item dependant) {
		this.dependant = dependant;
	}

	/**
	 * Method to retrieve the item it was dependant on
	 * @return the dependant on item
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DEPENDSON", nullable = false)
	@NotNull
	public Item getDependsOn() {
		return dependsOn;
	}

	/**
	 * Method to set the item the dependant was dependant on
	 * @param dependsOn Item of the item dependancy
	 */
	public void setDependsOn(Item dependsOn) {
		this.dependsOn = dependsOn;
	}

	/**
	 * Method to retrieve the timestamp start date of the item dependancy
	 * @return the start date
	 */
	@Temporal( TemporalType.TIMESTAMP)
	@Column(name = "startDate", nullable = false, length = 26)
	@NotNull
	public Date getStartDate() {
		// Stored as a TIMESTAMP and required; the named queries order their results by it.
		return startDate;
	}

	/**
	 * Method to set the timestamp of the start date
	 * @param startDate of the item dependancy
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Method to retrieve the timestamp end date
	 * @return the end date
	 */
	@Temporal( TemporalType.TIMESTAMP)
	@Column(name = "endDate", nullable = true, length = 26)
	public Date getEndDate() {
		// Kept nullable because an open dependency has no end; setting it to a past time makes the
		// row drop out of both named queries.
		return endDate;
	}

	/**
	 * Method to set the timestamp end date of the item dependancy
	 * @param endDate of the item dependancy
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Method to retrieve the person creating the dependancy
	 * @return the person creating the dependancy
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CREATOR", nullable = false)
	@NotNull
	public Person getCreator() {
		// Lazy and required, so a creator must be set before the row is persisted.
		return creator;
	}

	/**
	 * Method to set the creator of the item dependancy
	 * @param creator of the item dependancy
	 */
	public void setCreator(Person creator) {
		this.creator = creator;
	}

	/**
	 * Method to retrieve the person removing the dependency
	 * @return the deletor
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DELETOR", nullable = true)
	public Person getDeletor() {
		return deletor;
	}

	/**
	 * Method  to set the deletor
	 * @param deletor of the item dependancy
	 */
	public void setDeletor(Person deletor) {
		this.deletor = deletor;
	}
	
	/**
	 * Method to retrieve a free comment
	 * @return the free comment
	 */
	@Column(name = "COMMENT", nullable = true)
	public String getComment() {
		return comment;
	}

	/**
	 * Method to set a free comment
	 * @param comment of the item dependancy
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
	
}
