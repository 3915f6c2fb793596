/*
 * Persists the number of hours one activity report spends on one item, plus an optional free
 * comment, as a row of LEAN.ITEMACTIVITYREPORT. Both links are required many-to-one associations
 * loaded lazily, and the id comes from the LEAN.IAR_SEQ sequence through the IAR_STORE generator.
 * Mapping annotations sit on the getters, so the persistence provider reads and writes state
 * through these accessors. The named queries return rows for one report, item, person or product,
 * or for an item, project, product or version within an inclusive range of weeks.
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
 * Class mapping activity reports to individual items.
 */
@Entity
@Table(name = "ITEMACTIVITYREPORT", schema = "LEAN")
@SequenceGenerator(name = "IAR_STORE", sequenceName = "LEAN.IAR_SEQ")
@NamedQueries({
	// findByActivityReport lists the biggest hour counts first; the others list the newest reports
	// first or sort by the item state's shortName. Queries that go through ItemState keep only the
	// state with no later timestamp for the same item, so an item counts only for the product,
	// project or version of its latest state. Week ranges compare (year, number) pairs and include
	// both ends: with startYear Y, startWeekNumber 50, endYear Y+1 and endWeekNumber 3, week 52 of
	// Y and week 1 of Y+1 match, while week 49 of Y does not. findByVersionAndWeeks also drops
	// dismissed items.
	@NamedQuery(name = "ItemActivityReport.findByActivityReport", query = "SELECT iar FROM ItemActivityReport iar WHERE iar.activityreport.id = :activityReportId ORDER BY iar.nbrhours DESC"),
	@NamedQuery(name = "ItemActivityReport.findByItem", query = "SELECT iar FROM ItemActivityReport iar WHERE iar.item.id = :itemId ORDER BY iar.activityreport.timestamp DESC"),
	@NamedQuery(name = "ItemActivityReport.findByProduct", query = "SELECT iar FROM ItemActivityReport iar, ItemState i WHERE " +
	"iar.item.id = i.item.id AND " +
	"       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND " +
	"       i.product.id = :productId " +
	"ORDER BY iar.activityreport.timestamp DESC"),
	@NamedQuery(name = "ItemActivityReport.findByItemAndWeeks", query = "SELECT iar FROM ItemActivityReport iar, Week w  WHERE " +
	"iar.item.id = :itemId AND " +
	"       iar.activityreport.week.id = w.id AND " +
	"       ((w.year > :startYear) OR (w.year = :startYear AND w.number >= :startWeekNumber)) AND " +
	"       ((w.year < :endYear) OR (w.year = :endYear AND w.number <= :endWeekNumber))  " +
	"ORDER BY iar.activityreport.timestamp DESC"),
	@NamedQuery(name = "ItemActivityReport.findByProjectAndWeeks", query = "SELECT iar FROM ItemState i, Item it, ItemActivityReport iar, Week w  WHERE " +
	"i.item.id = it.id AND" +
	"       it.project.id = :projectId AND " +
	"       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND " +
	"       iar.item.id = it.id AND " +
	"       iar.activityreport.week.id = w.id AND " +
	"       ((w.year > :startYear) OR (w.year = :startYear AND w.number >= :startWeekNumber)) AND " +
	"       ((w.year < :endYear) OR (w.year = :endYear AND w.number <= :endWeekNumber))  " +
	"ORDER BY i.shortName"),
	@NamedQuery(name = "ItemActivityReport.findByProductAndWeeks", query = "SELECT iar FROM ItemState i, Item it, ItemActivityReport iar, Week w  WHERE " +
	"i.item.id = it.id AND" +
	"       i.product.id = :productId AND " +
	"       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND " +
	"       iar.item.id = it.id AND " +
	"       iar.activityreport.week.id = w.id AND " +
	"       ((w.year > :startYear) OR (w.year = :startYear AND w.number >= :startWeekNumber)) AND " +
	"       ((w.year < :endYear) OR (w.year = :endYear AND w.number <= :endWeekNumber))  " +
	"ORDER BY i.shortName"),
	@NamedQuery(name = "ItemActivityReport.findByVersionAndWeeks", query = "SELECT iar FROM ItemActivityReport iar, ItemState i, Week w  WHERE " +
	"i.version.id = :versionId AND " +
	"       i.item.dismissed = FALSE AND " +
	"       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND " +
	"       iar.item.id = i.item.id AND " +
	"       iar.activityreport.week.id = w.id AND " +
	"       ((w.year > :startYear) OR (w.year = :startYear AND w.number >= :startWeekNumber)) AND " +
	"       ((w.year < :endYear) OR (w.year = :endYear AND w.number <= :endWeekNumber))  " +
	"ORDER BY i.shortName"),
	@NamedQuery(name = "ItemActivityReport.findByPerson", query = "SELECT iar FROM ItemActivityReport iar WHERE iar.activityreport.person.id = :personId ORDER BY iar.activityreport.timestamp DESC")
})
public class ItemActivityReport implements Serializable {
	// Primitive, so it reads 0 until a constructor, setId or the IAR_STORE sequence sets it.
	private long id;
	private Item item;
	private ActivityReport activityreport;
	// Hours as a double; the column is NOT NULL, and since a primitive cannot be null an unset
	// value is stored as 0.0.
	private double nbrhours;
	// The only optional field: the column allows null and only the five-argument constructor sets
	// it.
	private String comment;
	
	
	/**
	 * Simple constructor needed by JPA
	 */
	public ItemActivityReport(){}
	
	/**
	 * Minimum constructor
	 * @param id of the item activity report
	 * @param item of the item activity report
	 * @param activityreport of the item activity report
	 * @param nbrhours of the item activity report
	 */
	public ItemActivityReport(long id, Item item, ActivityReport activityreport, double nbrhours) {
		// Leaves comment null; the id passed here is stored as given.
		this.id = id;
		this.item = item;
		this.activityreport = activityreport;
		this.nbrhours = nbrhours;
	}
	
	/**
	 * Fully detailed constructor
	 * @param id of the item activity report
	 * @param item of the item activity report
	 * @param activityreport of the item activity report
	 * @param nbrhours of the item activity report
	 * @param comment of the item activity report
	 */
	public ItemActivityReport(long id, Item item, ActivityReport activityreport, double nbrhours, String comment) {
		this.id = id;
		this.item = item;
		this.activityreport = activityreport;
		this.nbrhours = nbrhours;
		this.comment = comment;
	}

	/**
	 * Method to retrieve the database ID
	 * @return the database ID of this object
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "IAR_STORE")
	public long getId() {
		// Because @Id is on this getter, JPA uses property access for the whole entity, so every
		// persistent value must have a matching getter and setter pair.
		return id;
	}

	/**
	 * Method to set the database ID
	 * @param id of the item activity report
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Method to retrieve the item of the activity report
	 * @return the item of the activity report
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ITEM", nullable = false)
	@NotNull
	public Item getItem() {
		// Loaded lazily: the returned Item may be an uninitialised proxy that needs an open
		// persistence context on first use. The join column is NOT NULL, so a report line cannot
		// be saved without an item.
		return item;
	}

	/**
	 * Method to set the item of the activity report
	 * @param item of the item activity report
	 */
	public void setItem(Item item) {
		this.item = item;
	}

	/**
	 * Method to retrieve the activity report
	 * @return the activity report
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ACTIVITYREPORT", nullable = false)
	@NotNull
	public ActivityReport getActivityreport() {
		// Also lazy and required; the named queries reach the week, timestamp and person through
		// this link.
		return activityreport;
	}

	/**
	 * Method to set the activity report
	 * @param activityreport of the item activity report
	 */
	public void setActivityreport(ActivityReport activityreport) {
		this.activityreport = activityreport;
	}

	/**
	 * Method to retrieve the nbr of hours
	 * @return the number of hours
	 */
	@Column(name = "NBRHOURS", nullable = false, precision = 53, scale = 0)
	@NotNull
	public double getNbrhours() {
		return nbrhours;
	}

	/**
	 * Method to set the number of hours
	 * @param nbrhours of the item activity report
	 */
	public void setNbrhours(double nbrhours) {
		this.nbrhours = nbrhours;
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
	 * @param comment of the activity report
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
}
