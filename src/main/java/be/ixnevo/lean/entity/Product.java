/*
 * JPA entity for a product inside a project, mapped to LEAN.PRODUCT, with its ids drawn from a
 * database sequence and an owned set of versions. Its named queries do most of the reporting work.
 * Each one reads the ItemState history of a product's items, or of all items in a project, and
 * bounds the scan with the caller-supplied :productId or :projectId, plus :startDate and :endDate
 * for findETCDifferences. Several of them first reduce each item to its latest state, keep the ETC
 * values current and maximum apart, and split items by whether their state is the last in its
 * lane.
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
 * The mapping annotations sit on the getters, not the fields, so the persistence provider reads
 * and writes through the accessors. The PRODUCT_STORE generator declared here is the one getId
 * refers to.
 */
@Entity
@Table(name = "PRODUCT", schema = "LEAN")
@SequenceGenerator(name = "PRODUCT_STORE", sequenceName = "LEAN.PRODUCT_SEQ")
@NamedQueries({
	// The *ItemCountBy* queries take each item's latest state, meaning no other state has a later
	// timestamp or an equal timestamp with a higher id. They pair it with the item's highest-ETC
	// state, using the same id tie-break. A state is final when no other state in its lane has a
	// higher order. Recurrent-type and dismissed items are skipped. Each row holds a group id, the
	// count, the sum of current ETC and the sum of maximum ETC. For example, an item with ETCs 8,
	// 5 and 0 that ends in a final state adds 1, 0 and 8. The left outer join keeps items with no
	// version or product as a null group.
	@NamedQuery(
		name="Product.findByProjectOrderedByName", 
		query="SELECT p " +
			  "FROM Product p " +
			  "WHERE p.project.id = :projectId " +
			  "ORDER BY p.name"),
	@NamedQuery(
		name="Product.findStart", 
		query="SELECT MIN(i.timestamp) " +
			  "FROM ItemState i " + 
			  " WHERE i.product.id = :productId AND " +
			  "       i.etc > 0"),
	@NamedQuery(
		name="Product.findLatestAboveZeroETC", 
		query="SELECT MAX(i.timestamp) " +
			  "FROM ItemState i " + 
			  " WHERE i.product.id = :productId AND " +
			  "       i.etc > 0"),      
	@NamedQuery(
		name="Product.findLatestFirstZeroETC", 
		query="SELECT i.item.id, min(i.timestamp) " +
			  "FROM ItemState i " + 
			  " WHERE i.product.id = :productId AND " +
			  "       i.etc = 0 AND " +
			  "       i.timestamp > (SELECT max(i2.timestamp) FROM ItemState i2 WHERE i2.item.id = i.item.id AND i2.etc > 0) " +
			  " GROUP BY i.item.id"),      
	@NamedQuery(
		name="Product.countItemsWithNonZeroETC", 
		query="SELECT count(i) " +
			  "FROM ItemState i " + 
			  " WHERE i.product.id = :productId AND " +
			  "       i.etc > 0 AND " +
			  "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 WHERE i2.item = i.item AND i2.timestamp > i.timestamp)"),      
	@NamedQuery(
		name="Product.getFinalItemCountByVersion",
		query="SELECT v.id, COUNT(i.state.id), SUM(i.etc), SUM(iETCMax.etc)" + 
			  " FROM ItemState i, Item it, ItemState iETCMax " +
			  "       left outer join i.version as v," +
			  "      State finalState" + 
			  " WHERE i.item.id = it.id AND" + 
			  "       it.type.recurrent = false AND" + 
		      "       it.dismissed = FALSE AND" + 
			  "       i.product.id = :productId AND" +
			  "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 WHERE i2.item.id = it.id AND (i2.timestamp > i.timestamp OR (i2.timestamp = i.timestamp AND i2.id > i.id))) AND" +
			  "       iETCMax.item.id = it.id AND" +
			  "       NOT EXISTS(SELECT i3.etc FROM ItemState i3 WHERE i3.item.id = it.id AND (i3.etc > iETCMax.etc OR (i3.etc = iETCMax.etc AND i3.id > iETCMax.id))) AND" +
			  "       finalState.id = i.state.id AND" +
			  "       NOT EXISTS(SELECT otherState.id FROM State otherState WHERE otherState.order > finalState.order AND otherState.lane = finalState.lane) " +
			  " GROUP BY v.id ORDER BY v.id"),
	@NamedQuery(
		name="Product.getNonFinalItemCountByVersion",
		query="SELECT v.id, COUNT(i.state.id), SUM(i.etc), SUM(iETCMax.etc)" + 
			  " FROM ItemState i, Item it, ItemState iETCMax " +
			  "       left outer join i.version as v," +
			  "      State nonFinalState" + 
			  " WHERE i.item.id = it.id AND" + 
			  "       it.type.recurrent = false AND" + 
		      "       it.dismissed = FALSE AND" + 
			  "       i.product.id = :productId AND" +
			  "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 WHERE i2.item.id = it.id AND (i2.timestamp > i.timestamp OR (i2.timestamp = i.timestamp AND i2.id > i.id))) AND" +
			  "       iETCMax.item.id = it.id AND" +
			  "       NOT EXISTS(SELECT i3.etc FROM ItemState i3 WHERE i3.item.id = it.id AND (i3.etc > iETCMax.etc OR (i3.etc = iETCMax.etc AND i3.id > iETCMax.id))) AND" +
			  "       nonFinalState.id = i.state.id AND" +
			  "       EXISTS(SELECT otherState.id FROM State otherState WHERE otherState.order > nonFinalState.order AND otherState.lane = nonFinalState.lane) " +
			  " GROUP BY v.id ORDER BY v.id"),
	@NamedQuery(
		name="Product.getActualsByVersion",
		query="SELECT v.id, SUM(iar.nbrhours)" + 
			  " FROM ItemState i " +
			  "       left outer join i.version as v," +
			  "      Item it," +
			  "      ItemActivityReport iar" + 
			  " WHERE i.item.id = it.id AND" + 
			  "       i.product.id = :productId AND" +
			  "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 WHERE i2.item.id = it.id AND (i2.timestamp > i.timestamp OR (i2.timestamp = i.timestamp AND i2.id > i.id))) AND" +
			  "       iar.item.id = it.id " +
			  " GROUP BY v.id ORDER BY v.id"),
	@NamedQuery(
		name="Product.getFinalItemCountByProduct",
		query="SELECT p.id, COUNT(i.state.id), SUM(i.etc), SUM(iETCMax.etc)" + 
			  " FROM ItemState i, Item it, ItemState iETCMax " +
			  "       left outer join i.product as p," +
			  "      State finalState" + 
			  " WHERE i.item.id = it.id AND" + 
			  "       it.type.recurrent = false AND" + 
		      "       it.dismissed = FALSE AND" + 
			  "       it.project.id = :projectId AND" +
			  "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 WHERE i2.item.id = it.id AND (i2.timestamp > i.timestamp OR (i2.timestamp = i.timestamp AND i2.id > i.id))) AND" +
			  "       iETCMax.item.id = it.id AND" +
			  "       NOT EXISTS(SELECT i3.etc FROM ItemState i3 WHERE i3.item.id = it.id AND (i3.etc > iETCMax.etc OR (i3.etc = iETCMax.etc AND i3.id > iETCMax.id))) AND" +
			  "       finalState.id = i.state.id AND" +
			  "       NOT EXISTS(SELECT otherState.id FROM State otherState WHERE otherState.order > finalState.order AND otherState.lane = finalState.lane) " +
			  " GROUP BY p.id ORDER BY p.id"),
	@NamedQuery(
		name="Product.getNonFinalItemCountByProduct",
		query="SELECT p.id, COUNT(i.state.id), SUM(i.etc), SUM(iETCMax.etc)" + 
			  " FROM ItemState i, Item it, ItemState iETCMax " +
			  "       left outer join i.product as p," +
			  "      State nonFinalState" + 
			  " WHERE i.item.id = it.id AND" + 
			  "       it.type.recurrent = false AND" + 
		      "       it.dismissed = FALSE AND" + 
			  "       it.project.id = :projectId AND" +
			  "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 WHERE i2.item.id = it.id AND (i2.timestamp > i.timestamp OR (i2.timestamp = i.timestamp AND i2.id > i.id))) AND" +
			  "       iETCMax.item.id = it.id AND" +
			  "       NOT EXISTS(SELECT i3.etc FROM ItemState i3 WHERE i3.item.id = it.id AND (i3.etc > iETCMax.etc OR (i3.etc = iETCMax.etc AND i3.id > iETCMax.id))) AND" +
			  "       nonFinalState.id = i.state.id AND" +
			  "       EXISTS(SELECT otherState.id FROM State otherState WHERE otherState.order > nonFinalState.order AND otherState.lane = nonFinalState.lane) " +
			  " GROUP BY p.id ORDER BY p.id"),
	@NamedQuery(
		name="Product.findETCDifferences", 
		query="SELECT MAX(i.etc), c.etc " +
			  "FROM ItemState i, ItemState c " +
			  " WHERE c.product.id = :productId AND " +
			  "       i.item = c.item AND " +
			  "       i.timestamp >= :startDate AND " +
			  "       i.timestamp < :endDate AND " +
			  "       c.timestamp < :endDate AND " +
			  "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 where i2.item.id = c.item.id AND i2.timestamp > c.timestamp AND i2.timestamp < :endDate) " +
			  " GROUP BY i.item, c.etc " +
			  " HAVING MAX(i.etc)>0"),
	@NamedQuery(
		name="Product.findStartWithCurrentItems", 
		query="SELECT MIN(i.timestamp) " +
			  "FROM ItemState i, ItemState c " +
			  " WHERE c.product.id = :productId AND " +
			  "       i.item = c.item AND " +
			  "       i.product.id = :productId AND " +
			  "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 where i2.item.id = i.item.id AND i2.timestamp > c.timestamp)"),
	@NamedQuery(
		name="Product.getActualsByProduct",
		query="SELECT p.id, SUM(iar.nbrhours)" + 
			  " FROM ItemState i " +
			  "       left outer join i.product as p," +
			  "      Item it," +
			  "      ItemActivityReport iar" + 
			  " WHERE i.item.id = it.id AND" + 
			  "       it.project.id = :projectId AND" +
			  "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 WHERE i2.item.id = it.id AND (i2.timestamp > i.timestamp OR (i2.timestamp = i.timestamp AND i2.id > i.id))) AND" +
			  "       iar.item.id = it.id " +
			  " GROUP BY p.id ORDER BY p.id"),
	@NamedQuery(
		name="Product.getDefaultCosts",
		query="SELECT product.id, pr.defaultWorkHourCost, sum(iar.nbrhours) "
			 +"FROM ItemActivityReport iar, ActivityReport ar, Item i, "
			 +"     ItemState its LEFT OUTER JOIN its.product as product, Week w, Person p, Project pr "
			 +"WHERE i.project.id = pr.id AND "
			 +"      ar.week.id = w.id AND "
			 +"      iar.item.id = i.id AND "
			 +"      i.project.id = :projectId AND "
			 +"      iar.activityreport.id = ar.id AND "
			 +"      ar.person.id = p.id AND "
			 +"      its.item.id = i.id AND "
			 +"      NOT EXISTS(SELECT is2.timestamp FROM ItemState is2 WHERE is2.item.id = i.id AND is2.timestamp > its.timestamp) AND "
			 +"      NOT EXISTS(SELECT pc.cost FROM PersonCost pc, Week sw, Week ew "
			 +"                 WHERE p.id = pc.person.id AND pc.project.id = pr.id AND pc.startWeek.id = sw.id AND pc.endWeek.id = ew.id AND "
			 +"                       (sw.year < w.year OR (sw.year = w.year AND sw.number <= w.number)) AND "
			 +"                       (ew.year > w.year OR (ew.year = w.year AND ew.number >= w.number))) "
	         +"GROUP BY product.id, pr.defaultWorkHourCost ORDER BY product.id, pr.defaultWorkHourCost"),
	@NamedQuery(
		name="Product.getSpecificCosts",
		query="SELECT product.id, pc.cost, sum(iar.nbrhours) "
			 +"FROM ItemActivityReport iar, ActivityReport ar, Item i, "
			 +"     ItemState its LEFT OUTER JOIN its.product as product, Week w, Person p, Project pr, "
			 +"     PersonCost pc, Week sw, Week ew "
			 +"WHERE i.project.id = pr.id AND "
			 +"      ar.week.id = w.id AND "
			 +"      iar.item.id = i.id AND "
			 +"      i.project.id = :projectId AND "
			 +"      iar.activityreport.id = ar.id AND "
			 +"      ar.person.id = p.id AND "
			 +"      its.item.id = i.id AND "
			 +"      NOT EXISTS(SELECT is2.timestamp FROM ItemState is2 WHERE is2.item.id = i.id AND is2.timestamp > its.timestamp) AND "
	 		 +"       p.id = pc.person.id AND pc.project.id = pr.id AND pc.startWeek.id = sw.id AND pc.endWeek.id = ew.id AND "
	   		 +"      (sw.year < w.year OR (sw.year = w.year AND sw.number <= w.number)) AND "
	   		 +"      (ew.year > w.year OR (ew.year = w.year AND ew.number >= w.number)) "
	         +"GROUP BY product.id, pc.cost ORDER BY product.id, pc.cost"),
})
public class Product implements Serializable {

	// A hex RGB string for the COLOR column. Nothing in this class assigns it, so color stays null
	// until a caller sets it, and COLOR is non-nullable.
	public static final String DEFAULT_COLOR = "#FFFF60"; 
	
	// Primitive long, so a new instance holds 0 until the sequence assigns an id on persist.
	private long id;
	private String name;
	private String shortName;
	private Date baseline;
	private Date targetDate;
	private Date releaseDate;
	private String color;
	private Project project;
	// Starts as an empty set so that a freshly built product can have versions added without a
	// null check.
	private Set<Version> versions = new HashSet<Version>();

	public Product() {
		super();
	}
	
	// Sets only id and name. Short name, color and project stay null even though all three are
	// declared non-null, so they must be set before the entity is persisted or validated.
	public Product(long id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	// Ids come from the sequence LEAN.PRODUCT_SEQ through the PRODUCT_STORE generator declared on
	// the class.
	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE,generator="PRODUCT_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// The constraint is enforced twice: by the database column and by the Hibernate Validator
	// @NotNull check before writing.
	@Column(name="NAME", nullable=false)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Like the name, the short name is required at both the column and the validator level.
	@Column(name="SHORTNAME", nullable=false)
	@NotNull
	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	// The three date columns are optional and stored with their time of day, because
	// TemporalType.TIMESTAMP is used rather than DATE.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="BASELINE",nullable=true,length=26)			
	public Date getBaseline() {
		return baseline;
	}

	public void setBaseline(Date baseline) {
		this.baseline = baseline;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="TARGETDATE",nullable=true,length=26)			
	public Date getTargetDate() {
		return targetDate;
	}

	public void setTargetDate(Date targetDate) {
		this.targetDate = targetDate;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="RELEASEDATE",nullable=true,length=26)			
	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	// Required like the name, so a product built with either constructor needs a color, for
	// instance DEFAULT_COLOR, before it is saved.
	@Column(name="COLOR",nullable=false)
	@NotNull
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	// Loaded lazily, so the project may be an uninitialised proxy. With Hibernate, reading its
	// properties after the session has closed throws a lazy-initialisation error. The PROJECT
	// foreign key column must not be null.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="PROJECT", nullable=false)
	@NotNull
	public Project getProject() {
		return this.project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	// The Version side owns this relation through its product property, so the link is written
	// from Version.product. Adding a version to this set without setting its product does not
	// store the association. With CascadeType.ALL, persisting, merging or removing a product does
	// the same to its versions, so deleting a product deletes them too.
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY, mappedBy="product")
	public Set<Version> getVersions() {
		return versions;
	}

	// Replaces the whole collection reference rather than merging into the existing set.
	public void setVersions(Set<Version> versions) {
		this.versions = versions;
	}
	
}
