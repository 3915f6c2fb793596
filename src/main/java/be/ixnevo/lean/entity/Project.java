/*
 * A project: its methodology (lanes, states, item types, roles and tags), its security group, the
 * item number sequence, the default product for new items and the default hourly cost. The named
 * queries list projects (all, non-dismissed, by group, by member), its admins, and the ETC and
 * cost figures of its items, in the shapes of the Product and Version queries of the same names.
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.validator.NotNull;

/**
 * findByPerson and findIncludingDismissedByPerson keep the projects in which the person has a
 * membership that has not ended (no end date, or one in the future); the first one skips dismissed
 * projects. findProjectAdmins returns the persons holding the "Project Admin" group role of the
 * project's group. The ETC queries read the ItemState rows of the project's items: findETCDifferences
 * pairs each item's highest etc with the etc of its newest state, and getCosts gives one
 * [cost per hour, hours] row per item activity report, priced at the PersonCost of the project that
 * covers the report week, else at defaultWorkHourCost.
 */
@Entity
@Table(name = "PROJECT", schema = "LEAN")
@SequenceGenerator(name = "PROJECT_STORE", sequenceName = "LEAN.PROJECT_SEQ")
@NamedQueries({
	@NamedQuery(name = "Project.getOrderedByName", query = "SELECT p FROM Project p ORDER BY p.name"),
	@NamedQuery(name = "Project.getNonDismissedOrderedByName", query = "SELECT p FROM Project p WHERE p.dismissed = FALSE ORDER BY p.name"),
	@NamedQuery(name = "Project.getByGrp", query = "SELECT p FROM Project p WHERE p.grp.id = :grpId"),
	@NamedQuery(
		name = "Project.findByPerson",
		query = "SELECT p FROM Project p " +
				" WHERE p.dismissed = FALSE AND " +
				"       EXISTS(SELECT pip.id FROM PersonInProject pip " +
				"              WHERE pip.project = p AND pip.person.id = :personId AND " +
				"                    (pip.endDate IS NULL OR pip.endDate > CURRENT_TIMESTAMP)) " +
				" ORDER BY p.name"),
	@NamedQuery(
		name = "Project.findIncludingDismissedByPerson",
		query = "SELECT p FROM Project p " +
				" WHERE EXISTS(SELECT pip.id FROM PersonInProject pip " +
				"              WHERE pip.project = p AND pip.person.id = :personId AND " +
				"                    (pip.endDate IS NULL OR pip.endDate > CURRENT_TIMESTAMP)) " +
				" ORDER BY p.name"),
	@NamedQuery(
		name = "Project.findProjectAdmins",
		query = "SELECT p FROM Person p " +
				" WHERE EXISTS(SELECT pr.id FROM PersonRole pr, Project pj " +
				"              WHERE pr.person = p AND pj.id = :projectId AND " +
				"                    pr.role.grp = pj.grp AND pr.role.name = 'Project Admin') " +
				" ORDER BY p.login"),
	@NamedQuery(
		name = "Project.findStart",
		query = "SELECT MIN(i.timestamp) FROM ItemState i " +
				" WHERE i.item.project.id = :projectId AND " +
				"       i.etc > 0"),
	@NamedQuery(
		name = "Project.findLatestAboveZeroETC",
		query = "SELECT MAX(i.timestamp) FROM ItemState i " +
				" WHERE i.item.project.id = :projectId AND " +
				"       i.etc > 0"),
	@NamedQuery(
		name = "Project.findLatestFirstZeroETC",
		query = "SELECT i.item.id, min(i.timestamp) FROM ItemState i " +
				" WHERE i.item.project.id = :projectId AND " +
				"       i.etc = 0 AND " +
				"       i.timestamp > (SELECT max(i2.timestamp) FROM ItemState i2 WHERE i2.item.id = i.item.id AND i2.etc > 0) " +
				" GROUP BY i.item.id"),
	@NamedQuery(
		name = "Project.countItemsWithNonZeroETC",
		query = "SELECT count(i) FROM ItemState i " +
				" WHERE i.item.project.id = :projectId AND " +
				"       i.etc > 0 AND " +
				"       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 WHERE i2.item = i.item AND i2.timestamp > i.timestamp)"),
	@NamedQuery(
		name = "Project.findStartWithCurrentItems",
		query = "SELECT MIN(i.timestamp) FROM ItemState i, ItemState c " +
				" WHERE c.item.project.id = :projectId AND " +
				"       i.item = c.item AND " +
				"       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 WHERE i2.item.id = i.item.id AND i2.timestamp > c.timestamp)"),
	@NamedQuery(
		name = "Project.findETCDifferences",
		query = "SELECT MAX(i.etc), c.etc FROM ItemState i, ItemState c " +
				" WHERE c.item.project.id = :projectId AND " +
				"       i.item = c.item AND " +
				"       NOT EXISTS(SELECT i2.id FROM ItemState i2 WHERE i2.item = c.item AND i2.timestamp > c.timestamp) " +
				" GROUP BY i.item, c.etc " +
				" HAVING MAX(i.etc)>0"),
	@NamedQuery(
		name = "Project.getCosts",
		query = "SELECT COALESCE((SELECT MAX(pc.cost) FROM PersonCost pc, Week sw, Week ew " +
				"                 WHERE pc.person.id = ar.person.id AND pc.project.id = pr.id AND " +
				"                       pc.startWeek.id = sw.id AND pc.endWeek.id = ew.id AND " +
				"                       (sw.year < w.year OR (sw.year = w.year AND sw.number <= w.number)) AND " +
				"                       (ew.year > w.year OR (ew.year = w.year AND ew.number >= w.number))), " +
				"                pr.defaultWorkHourCost), " +
				"       iar.nbrhours " +
				"FROM ItemActivityReport iar, ActivityReport ar, Item i, Week w, Project pr " +
				"WHERE iar.activityreport.id = ar.id AND " +
				"      iar.item.id = i.id AND " +
				"      ar.week.id = w.id AND " +
				"      i.project.id = pr.id AND " +
				"      pr.id = :projectId")
})
public class Project implements Serializable {

	private long id;
	private String name;
	private boolean dismissed;
	private Methodology methodology;
	private Grp grp;
	private Product defaultProduct;
	private double defaultWorkHourCost;
	private String currency;
	private boolean currencyRight;
	// The number the next item's short name takes (Utilities.getNextItemShortName).
	private int itemSeq;
	private String securityTemplateName;
	private String clientTemplateName;
	private Set<ItemCategory> itemCategories = new HashSet<ItemCategory>(0);

	public Project() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PROJECT_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "NAME", nullable = false)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "DISMISSED", nullable = false)
	@NotNull
	public boolean isDismissed() {
		return dismissed;
	}

	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "METHODOLOGY", nullable = false)
	@NotNull
	public Methodology getMethodology() {
		return methodology;
	}

	public void setMethodology(Methodology methodology) {
		this.methodology = methodology;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "GRP", nullable = false)
	@NotNull
	public Grp getGrp() {
		return grp;
	}

	public void setGrp(Grp grp) {
		this.grp = grp;
	}

	// Null when no product is chosen for new items.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DEFAULTPRODUCT", nullable = true)
	public Product getDefaultProduct() {
		return defaultProduct;
	}

	public void setDefaultProduct(Product defaultProduct) {
		this.defaultProduct = defaultProduct;
	}

	@Column(name = "DEFAULTWORKHOURCOST", nullable = false, precision = 53, scale = 0)
	@NotNull
	public double getDefaultWorkHourCost() {
		return defaultWorkHourCost;
	}

	public void setDefaultWorkHourCost(double defaultWorkHourCost) {
		this.defaultWorkHourCost = defaultWorkHourCost;
	}

	@Column(name = "CURRENCY", nullable = true)
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	// True when the currency is written after the amount.
	@Column(name = "CURRENCYRIGHT", nullable = false)
	@NotNull
	public boolean isCurrencyRight() {
		return currencyRight;
	}

	public void setCurrencyRight(boolean currencyRight) {
		this.currencyRight = currencyRight;
	}

	@Column(name = "ITEMSEQ", nullable = false)
	@NotNull
	public int getItemSeq() {
		return itemSeq;
	}

	public void setItemSeq(int itemSeq) {
		this.itemSeq = itemSeq;
	}

	@Column(name = "SECURITYTEMPLATENAME", nullable = true)
	public String getSecurityTemplateName() {
		return securityTemplateName;
	}

	public void setSecurityTemplateName(String securityTemplateName) {
		this.securityTemplateName = securityTemplateName;
	}

	@Column(name = "CLIENTTEMPLATENAME", nullable = true)
	public String getClientTemplateName() {
		return clientTemplateName;
	}

	public void setClientTemplateName(String clientTemplateName) {
		this.clientTemplateName = clientTemplateName;
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "project")
	public Set<ItemCategory> getItemCategories() {
		return itemCategories;
	}

	public void setItemCategories(Set<ItemCategory> itemCategories) {
		this.itemCategories = itemCategories;
	}
}
