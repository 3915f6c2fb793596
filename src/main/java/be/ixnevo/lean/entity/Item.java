/*
 * Maps a project's item to LEAN.item and ties it to its related rows: ItemState history,
 * activity-report hour lines, tags, and ItemDependancy links in both directions. Each of these is
 * owned by the child side and cascaded from the item. The named queries derive figures from the
 * ItemState history that the item itself does not store: its etc peak against its current etc,
 * when etc last fell to zero, the time of its first state, and when it reached its lane's final
 * state for good.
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
 * findStart returns the timestamp of the item's first ItemState, or null when there is none.
 * findFirstFinal takes states whose State has no higher order in its lane, and keeps one only if
 * no later state of the item is a different State. With states A, final at t2, B, then final at t4
 * and t5, t2 drops because B follows it, so the answer is t4.
 */
@Entity
@Table(name="item"
    ,schema="LEAN"
)
@SequenceGenerator(name="ITEM_STORE", sequenceName="LEAN.ITEM_SEQ")
@NamedQueries( {
    // findETCDifferences pairs the newest state c with the highest etc over all states and returns
    // [max etc, current etc]. Etc values 8, 5, 3 give [8, 3], and HAVING drops items whose etc was
    // never positive. findLatestFirstZeroETC returns the earliest zero-etc state after the newest
    // positive-etc state: etc 5, 0, 4, 0, 0 at t1 to t5 gives t4. If etc was never positive, it
    // returns no row.
    @NamedQuery(name = "Item.findETCDifferences", query = "SELECT MAX(i.etc), c.etc "
            + "FROM ItemState i, ItemState c "
            + " WHERE c.item.id = :itemId AND "
            + "       i.item = c.item AND "
            + "       NOT EXISTS(SELECT i2.id FROM ItemState i2 WHERE i2.item = i.item AND i2.timestamp > c.timestamp) "
            + " GROUP BY i.item, c.etc "
            + " HAVING MAX(i.etc)>0"),
    @NamedQuery(name = "Item.findLatestFirstZeroETC", query = "SELECT i.item.id, min(i.timestamp) "
            + "FROM ItemState i "
            + " WHERE i.item.id = :itemId AND "
            + "       i.etc = 0 AND "
            + "       i.timestamp > (SELECT max(i2.timestamp) FROM ItemState i2 WHERE i2.item.id = i.item.id AND i2.etc > 0) "
            + " GROUP BY i.item.id"),
    @NamedQuery(name = "Item.findStart", query = "SELECT MIN(i.timestamp) FROM ItemState i WHERE i.item.id = :itemId"),
    @NamedQuery(name = "Item.findFirstFinal", query = "SELECT MIN(its.timestamp) FROM Item i, ItemState its, Lane l "
            + " WHERE its.item.id = i.id AND"
            + "       i.id = :itemId AND "
            + "       its.state.lane.id = l.id AND "
            + "       NOT EXISTS(SELECT s.order "
            + "                  FROM State s "
            + "                  WHERE s.lane.id = l.id AND s.order > its.state.order) AND"
            + "       NOT EXISTS(SELECT its2.timestamp "
            + "                  FROM ItemState its2 "
            + "                  WHERE its2.item.id = its.item.id AND its2.timestamp > its.timestamp AND NOT(its2.state.id=its.state.id))")
} )
public class Item implements Serializable {
    // Fields    
    private long id;
    // Primitive, so a new item starts not dismissed.
    private boolean dismissed;
    private ItemType type;
    private Project project;
    // All collections start empty so a new item can be filled without null checks. The full
    // constructor overwrites three of them with the caller's sets and leaves the two dependency
    // sets empty.
    private Set<ItemActivityReport> itemactivityreports = new HashSet<>(0);
    private Set<ItemTag> itemTags = new HashSet<>(0);
    private Set<ItemState> itemStates = new HashSet<>(0);
    private Set<ItemDependancy> necessaryFor = new HashSet<>(0);
    private Set<ItemDependancy> waitingFor = new HashSet<>(0);
    
    // Constructors
    
    /** default constructor */
    public Item() {
    }

    /** minimal constructor */
    public Item(long id, ItemType type) {
        // Leaves project unset even though it is mapped non-null, so project must be set before
        // the item is persisted.
        this.id = id;
        this.type = type;
    }

    /** full constructor */
    public Item(long id, ItemType type, Set<ItemActivityReport> itemactivityreports, Set<ItemTag> itemTags, Set<ItemState> itemStates) {
        this.id = id;
        this.type = type;
        this.itemactivityreports = itemactivityreports;
        this.itemTags = itemTags;
        this.itemStates=itemStates;
    }

    // Property accessors
     @Id @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="ITEM_STORE")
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

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name = "TYPE", nullable = false)
    @NotNull
    public ItemType getType() {
        return this.type;
    }
    
    public void setType(ItemType type) {
        this.type = type;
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

    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY, mappedBy="item")
    public Set<ItemActivityReport> getItemactivityreports() {
        return this.itemactivityreports;
    }
    
    public void setItemactivityreports(Set<ItemActivityReport> itemactivityreports) {
        this.itemactivityreports = itemactivityreports;
    }

    // Because the annotations sit on getters, the mapped property name is itemtags, taken from
    // this getter rather than from the field itemTags. Queries must use that spelling, and the
    // same holds for itemstates.
    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY, mappedBy="item")
    public Set<ItemTag> getItemtags() {
        return this.itemTags;
    }
    
    public void setItemtags(Set<ItemTag> itemTags) {
        this.itemTags = itemTags;
    }

    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY, mappedBy="item")
    public Set<ItemState> getItemstates() {
        return this.itemStates;
    }
    
    public void setItemstates(Set<ItemState> itemStates) {
        this.itemStates = itemStates;
    }
    
    // Holds ItemDependancy rows whose dependsOn is this item; waitingFor below holds the rows
    // whose dependant is this item. Cascade ALL removes these links together with the item.
    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY, mappedBy="dependsOn")
    public Set<ItemDependancy> getNecessaryFor() {
        return necessaryFor;
    }    
    public void setNecessaryFor(Set<ItemDependancy> itemDependancies) {
        this.necessaryFor = itemDependancies;
    }
    
    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY, mappedBy="dependant")
    public Set<ItemDependancy> getWaitingFor() {
        return waitingFor;
    }
    
    public void setWaitingFor(Set<ItemDependancy> itemDependancies) {
        this.waitingFor = itemDependancies;
    }
    
}
