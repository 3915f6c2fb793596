/*
 * Persists a product version and declares the JPQL queries that derive its progress from ItemState
 * rows. These cover when remaining work started and ended, how many items are still open, and how
 * estimates to complete moved over a period. They also cover hours worked, priced at the project's
 * default rate or at per-person cost ranges. Because @Id sits on getId, JPA reads the mapping from
 * the getters, not the fields. Each version belongs to one product and owns its item states, which
 * cascade with it.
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
 * Timeline queries read the ItemState rows of one version. findStart and findLatestAboveZeroETC
 * take the earliest and latest timestamp with a positive etc. findLatestFirstZeroETC gives, per
 * item, the first zero-etc state after the item's last positive one; its subquery spans all of the
 * item's states, and an item that was never positive gets a null bound and no row.
 * countItemsWithNonZeroETC counts states that are their item's newest and still positive.
 * findStartWithCurrentItems takes the earliest state of items whose newest state is in this
 * version.
 */
@Entity
@Table(name = "VERSION", schema = "LEAN")
@SequenceGenerator(name = "VERSION_STORE", sequenceName = "LEAN.VERSION_SEQ")
@NamedQueries({
        // findETCDifferences pairs, per item, the highest etc seen between :startDate and :endDate with the etc
        // of its last state before :endDate, keeping items whose maximum was
        // positive; an item at 8, then 5, then 3 gives (8, 3). The cost queries split the hours of
        // each item's newest state in :productId by version. getDefaultCosts prices reports whose
        // person has no PersonCost range of the project covering the report week at the project's
        // default rate.
        // getSpecificCosts groups the rest by the matching range's cost. Weeks compare by year,
        // then number, inclusive at both ends.
        @NamedQuery(name = "Version.findByProduct", query = "SELECT v FROM Version v WHERE v.product.id = :productId AND v.dismissed = FALSE ORDER BY v.name"),
        @NamedQuery(name = "Version.findStart",
                query = "SELECT MIN(i.timestamp) FROM ItemState i WHERE i.version.id = :versionId AND i.etc > 0"),
        @NamedQuery(name = "Version.findLatestAboveZeroETC",
                query = "SELECT MAX(i.timestamp) FROM ItemState i WHERE i.version.id = :versionId AND i.etc > 0"),
        @NamedQuery(name = "Version.findLatestFirstZeroETC",
                query = "SELECT i.item.id, min(i.timestamp) FROM ItemState i " +
                        " WHERE i.version.id = :versionId AND " +
                        "       i.etc = 0 AND " +
                        "       i.timestamp > (SELECT max(i2.timestamp) FROM ItemState i2 where i2.item.id = i.item.id AND i2.etc > 0) " +
                        "GROUP BY i.item.id"),
        @NamedQuery(name = "Version.countItemsWithNonZeroETC",
                query = "SELECT count(i) FROM ItemState i " +
                        " WHERE i.version.id = :versionId AND " +
                        "       i.etc > 0 AND " +
                        "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 where i2.item.id = i.item.id AND i2.timestamp > i.timestamp)"),
        @NamedQuery(name = "Version.findETCDifferences",
                query = "SELECT MAX(i.etc), c.etc FROM ItemState i, ItemState c " +
                        " WHERE c.version.id = :versionId AND " +
                        "       i.item = c.item AND " +
                        "       i.timestamp >= :startDate AND " +
                        "       i.timestamp < :endDate AND " +
                        "       c.timestamp < :endDate AND " +
                        "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 where i2.item.id = c.item.id AND i2.timestamp > c.timestamp AND i2.timestamp < :endDate) " +
                        " GROUP BY i.item, c.etc " +
                        " HAVING MAX(i.etc)>0"),
        @NamedQuery(name = "Version.findStartWithCurrentItems",
                query = "SELECT MIN(i.timestamp) FROM ItemState i, ItemState c " +
                        " WHERE c.version.id = :versionId AND " +
                        "       i.item = c.item AND " +
                        "       i.version.id = :versionId AND " +
                        "       NOT EXISTS(SELECT i2.timestamp FROM ItemState i2 where i2.item.id = i.item.id AND i2.timestamp > c.timestamp)"),
        @NamedQuery(name = "Version.findRecentlyReleasedByProject",
                query = "SELECT v " +
                        " FROM Version v " +
                        " WHERE v.releaseDate > :startDate AND " +
                        "       v.product.project.id = :projectId " +
                        " ORDER BY v.releaseDate DESC"),
        @NamedQuery(name = "Version.getDefaultCosts",
                query = "SELECT its.version.id, pr.defaultWorkHourCost, sum(iar.nbrhours) " +
                        "FROM ItemActivityReport iar, ActivityReport ar, Item i, " +
                        "     ItemState its LEFT OUTER JOIN its.product as product, " +
                        "Week w, Person p, Project pr " +
                        "WHERE i.project.id = pr.id AND " +
                        "      ar.week.id = w.id AND " +
                        "      iar.item.id = i.id AND " +
                        "      its.product.id = :productId AND " +
                        "      iar.activityreport.id = ar.id AND " +
                        "      ar.person.id = p.id AND " +
                        "      its.item.id = i.id AND " +
                        "      NOT EXISTS(SELECT is2.timestamp FROM ItemState is2 WHERE is2.item.id = i.id AND is2.timestamp > its.timestamp) AND " +
                        "      NOT EXISTS(SELECT pc.cost FROM PersonCost pc, Week sw, Week ew " +
                        "                 WHERE p.id = pc.person.id AND pc.project.id = pr.id AND pc.startWeek.id = sw.id AND pc.endWeek.id = ew.id AND " +
                        "       (sw.year < w.year OR (sw.year = w.year AND sw.number <= w.number)) AND " +
                        "(ew.year > w.year OR (ew.year = w.year AND ew.number >= w.number))) " +
                        "GROUP BY its.version.id, pr.defaultWorkHourCost " +
                        "ORDER BY its.version.id, pr.defaultWorkHourCost"),
        @NamedQuery(name = "Version.getSpecificCosts",
                query = "SELECT its.version.id, pc.cost, sum(iar.nbrhours) " +
                        "FROM ItemActivityReport iar, ActivityReport ar, Item i, " +
                        "     ItemState its LEFT OUTER JOIN its.product as product, " +
                        "Week w, Person p, Project pr, " +
                        "     PersonCost pc, Week sw, Week ew " +
                        "WHERE i.project.id = pr.id AND " +
                        "      ar.week.id = w.id AND " +
                        "      iar.item.id = i.id AND " +
                        "      its.product.id = :productId AND " +
                        "      iar.activityreport.id = ar.id AND " +
                        "      ar.person.id = p.id AND " +
                        "      its.item.id = i.id AND " +
                        "      NOT EXISTS(SELECT is2.timestamp FROM ItemState is2 WHERE is2.item.id = i.id AND is2.timestamp > its.timestamp) AND " +
                        "       p.id = pc.person.id AND pc.project.id = pr.id AND pc.startWeek.id = sw.id AND pc.endWeek.id = ew.id AND " +
                        "       (sw.year < w.year OR (sw.year = w.year AND sw.number <= w.number)) AND " +
                        "(ew.year > w.year OR (ew.year = w.year AND ew.number >= w.number)) " +
                        "GROUP BY its.version.id, pc.cost " +
                        "ORDER BY its.version.id, pc.cost")
})
public class Version implements Serializable {

    // Zero on an instance from the no-arg constructor until persist assigns it from the
    // LEAN.VERSION_SEQ sequence.
    private long id;
    // When true, the version drops out of findByProduct.
    private boolean dismissed;
    private String name;
    // Baseline, target and release dates are optional timestamps; findRecentlyReleasedByProject
    // returns a project's versions with releaseDate after :startDate, newest first.
    private Date baseline;
    private Date targetDate;
    private Date releaseDate;
    private Product product;
    // Starts empty so a new version never holds a null set; the three-argument constructor stores
    // the caller's set as given.
    private Set<ItemState> itemStates = new HashSet<ItemState>(0);

    public Version() {
    }

    public Version(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Version(long id, String name, Set<ItemState> itemStates) {
        this.id = id;
        this.name = name;
        this.itemStates = itemStates;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "VERSION_STORE")
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Column(name = "DISMISSED", nullable = false)
    @NotNull
    public boolean isDismissed() {
        return this.dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    @Column(name = "NAME", nullable = false)
    @NotNull
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BASELINE", nullable = true, length = 26)
    public Date getBaseline() {
        return baseline;
    }

    public void setBaseline(Date baseline) {
        this.baseline = baseline;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TARGETDATE", nullable = true, length = 26)
    public Date getTargetDate() {
        return targetDate;
    }

    public void setTargetDate(Date targetDate) {
        this.targetDate = targetDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "RELEASEDATE", nullable = true, length = 26)
    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    // Required and loaded lazily; findRecentlyReleasedByProject follows this link on to the
    // product's project.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRODUCT", nullable = false)
    @NotNull
    public Product getProduct() {
        return this.product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    // ItemState holds the foreign key (mappedBy = "version"), and CascadeType.ALL carries persist,
    // merge and remove of a version to its states. The JPA property name is itemstates, as this
    // getter spells it.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "version")
    public Set<ItemState> getItemstates() {
        return this.itemStates;
    }

    public void setItemstates(Set<ItemState> itemStates) {
        this.itemStates = itemStates;
    }
}
