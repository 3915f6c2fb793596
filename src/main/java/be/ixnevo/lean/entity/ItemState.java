/*
 * Maps one snapshot of an item to a row of LEAN.ITEMSTATE, recording who set the item's state,
 * product, version, category, names, value, priority, estimate (etc) and due date, and when. An
 * item has many such rows, and the named queries read them by timestamp: the newest row per item,
 * the newest row before a given date, the first or last row meeting a condition, or pairs of
 * consecutive rows. Several queries treat a state as final when its order is the highest in its
 * lane. Ids come from LEAN.IS_SEQ through the IS_STORE generator. The mapping annotations sit on
 * the getters, so JPA reads and writes every mapped value through the getter and setter pairs.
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

// The NOT EXISTS(... is2.timestamp > i.timestamp) clauses keep only the latest state of each item.
@Entity
@Table(name = "ITEMSTATE", schema = "LEAN")
@SequenceGenerator(name = "IS_STORE", sequenceName = "LEAN.IS_SEQ")
@NamedQueries({      
    // findNext and findPrevious step to the neighbouring item by id within the project, taking MIN
    // of the ids above :itemId or MAX of those below it among non-dismissed items that have
    // states. With items 3, 7 and 9 and :itemId 7 they return the latest state of 9 and of 3. At
    // either end the subquery yields null, so nothing is returned. In the recurrent variants,
    // :showDismissed TRUE also admits dismissed items, since the test reads dismissed = FALSE OR
    // dismissed = :showDismissed.
    @NamedQuery(name = "ItemState.findLatestByProject", query = "SELECT i FROM ItemState i, Item it "
            + " WHERE i.item.id = it.id AND "
            + "       it.project.id = :projectId AND "
            + "       it.dismissed = FALSE AND "
            + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) "
            + " ORDER BY i.shortName"),
       
    @NamedQuery(name = "ItemState.findNext", query = "SELECT i FROM ItemState i, Item it "
        + " WHERE i.item.id = it.id AND "
        + "       it.project.id = :projectId AND "
        + "       it.id = (SELECT MIN(i2.item.id) FROM ItemState i2, Item it2 WHERE i2.item.id = it2.id AND it2.project.id = :projectId AND i2.item.id > :itemId AND it2.dismissed = FALSE) AND "
        + "       it.dismissed = FALSE AND "
        + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp)"),
    
    @NamedQuery(name = "ItemState.findPrevious", query = "SELECT i FROM ItemState i, Item it "
            + " WHERE i.item.id = it.id AND "
            + "       it.project.id = :projectId AND "
            + "       it.id = (SELECT MAX(i2.item.id) FROM ItemState i2, Item it2 WHERE i2.item.id = it2.id AND it2.project.id = :projectId AND it2.id < :itemId AND it2.dismissed = FALSE) AND "
            + "       it.dismissed = FALSE AND "
            + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) "),
               
    @NamedQuery(name = "ItemState.findLatestByProjectAndRecurrent", query = "SELECT i FROM ItemState i, Item it "
            + " WHERE it.project.id = :projectId AND "
            + "       i.item.id = it.id AND "
            + "       (it.dismissed = FALSE OR it.dismissed = :showDismissed) AND "
            + "       it.type.recurrent = :recurrent AND "
            + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) "
            + " ORDER BY i.shortName"),
               
    @NamedQuery(name = "ItemState.findNonFinalLatestByProjectAndRecurrent", query = "SELECT i FROM ItemState i, Item it "
        + " WHERE it.project.id = :projectId AND "
        + "       i.item.id = it.id AND "
        + "       (it.dismissed = FALSE OR it.dismissed = :showDismissed) AND "
        + "       it.type.recurrent = :recurrent AND "
        + "       NOT(i.state.order = (SELECT MAX(s.order) FROM State s WHERE s.lane = i.state.lane)) AND "
        + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) "
        + " ORDER BY i.shortName"),

    @NamedQuery(name = "ItemState.findNonFinalByProject", query = "SELECT i FROM ItemState i, Item it "
            + " WHERE it.project.id = :projectId AND "
            + "       i.item.id = it.id AND "
            + "       it.type.recurrent = :recurrent AND "
            + "       it.dismissed = FALSE AND "
            + "       NOT(i.state.order = (SELECT MAX(s.order) FROM State s WHERE s.lane = i.state.lane)) AND "
            + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) ORDER BY i.shortName"),
               
    @NamedQuery(name = "ItemState.findLatestByProductAndByVersion", query = "SELECT i FROM ItemState i "
            + " WHERE i.product.id = :productId AND "
            + "       (i.version IS NULL OR NOT(i.version.id = :versionId)) AND "
            + "       i.item.dismissed = FALSE AND "
            + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) "
            + " ORDER BY i.shortName"),
               
    @NamedQuery(name = "ItemState.countByProduct", query = "SELECT count(i.id) FROM ItemState i "
            + " WHERE i.product.id = :productId"),
               
    @NamedQuery(name = "ItemState.findFirstByItem", query = "SELECT i FROM ItemState i "
            + " WHERE i.item.id = :itemId AND "
            + "       i.timestamp = (SELECT min(i2.timestamp) FROM ItemState i2 WHERE i2.item.id = i.item.id)"),
               
    @NamedQuery(name = "ItemState.findLastWithZeroETCByItem", query = "SELECT i FROM ItemState i "
            + " WHERE i.item.id = :itemId AND "
            + "       i.etc <= 0 AND "
            + "       i.timestamp = (SELECT max(i2.timestamp) FROM ItemState i2 WHERE i2.item.id = i.item.id AND i2.etc <= 0)"),
    
    @NamedQuery(name = "ItemState.findLatestByItem", query = "SELECT i FROM ItemState i "
        + " WHERE i.item.id = :itemId AND "
        + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) "),

    @NamedQuery(name = "ItemState.findLatestByItemAndByDate", query = "SELECT i FROM ItemState i "
            + " WHERE i.item.id = :itemId AND "
            + "       i.timestamp = (SELECT MAX(is2.timestamp) FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp < :d)"),
               
    @NamedQuery(name = "ItemState.findLatestNonDismissedByProject", query = "SELECT i FROM ItemState i "
        + " WHERE i.item.dismissed = FALSE AND "
        + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND "
        + "       i.item.project.id = :projectId "
        + " ORDER BY i.item.id"),
               
    @NamedQuery(name = "ItemState.findLatestOthersByAutocompleteAndProject", query = "SELECT i FROM ItemState i "
        + " WHERE (upper(i.name) LIKE :prefix OR upper(i.shortName) LIKE :prefix) AND "
        + "       NOT(i.item.id = :itemId) AND "
        + "       i.item.dismissed = FALSE AND "
        + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND "
        + "       i.item.project.id = :projectId "
        + " ORDER BY i.shortName"),
               
    @NamedQuery(name = "ItemState.findByItem", query = "SELECT i FROM ItemState i "
        + " WHERE i.item.id = :itemId "
        + " ORDER BY i.timestamp"),
               
    @NamedQuery(name = "ItemState.findNonRecurrentByProjectAndByDate", query = "SELECT i FROM ItemState i, Item it "
            + " WHERE i.item.id = it.id AND "
            + "       i.item.type.recurrent = FALSE AND "
            + "       it.project.id = :projectId AND "
            + "       i.timestamp = (SELECT max(i2.timestamp) FROM ItemState i2 WHERE i2.item.id = it.id AND i2.timestamp < :date) "
            + " ORDER BY i.shortName"),
               
    @NamedQuery(name = "ItemState.findNonRecurrentByProductAndByDate", query = "SELECT i FROM ItemState i, Item it "
        + " WHERE i.item.id = it.id AND "
        + "       i.item.type.recurrent = FALSE AND "
        + "       i.product.id = :productId AND "
        + "       i.timestamp = (SELECT max(i2.timestamp) FROM ItemState i2 WHERE i2.item.id = it.id AND i2.timestamp < :date) "
        + " ORDER BY i.shortName"),
               
    @NamedQuery(name = "ItemState.findLatestByVersion", query = "SELECT i FROM ItemState i "
        + " WHERE i.version.id = :versionId AND "
        + "       i.item.dismissed = FALSE AND "
        + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) "
        + " ORDER BY i.shortName"),
               
    @NamedQuery(name = "ItemState.findNonFinalByVersion", query = "SELECT i FROM ItemState i, Item it "
        + " WHERE i.version.id = :versionId AND "
        + "       i.item.id = it.id AND "
        + "       it.dismissed = FALSE AND "
        + "       NOT(i.state.order = (SELECT MAX(s2.order) FROM State s2 WHERE s2.lane = i.state.lane)) AND "
        + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) "
        + " ORDER BY i.shortName"),
               
    @NamedQuery(name = "ItemState.findByVersionAndByDate", query = "SELECT i FROM ItemState i "
        + " WHERE i.version.id = :versionId AND "
        + "       i.timestamp = (SELECT max(i2.timestamp) FROM ItemState i2 WHERE i2.item.id = i.item.id AND i2.timestamp < :date) "
        + " ORDER BY i.shortName"),
    
    @NamedQuery(name = "ItemState.findByProjectAndByState", query = "SELECT i FROM ItemState i, Item it "
            + " WHERE i.item.id = it.id AND "
            + "       it.project.id = :projectId AND "
            + "       it.dismissed = FALSE AND "
            + "       i.state.id = :stateId AND "
            + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp)"),
    
       
    @NamedQuery(name = "ItemState.findOrderedByName", query = "SELECT i FROM ItemState i "
            + " WHERE NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND "
            + "       i.item.project.id = :projectId "
            + " ORDER BY i.shortName, i.name"),

    @NamedQuery(name = "ItemState.findByProjectOrderedByName", query = "SELECT i FROM ItemState i "
            + " WHERE NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND "
            + "       i.item.project.id = :projectId "
            + " ORDER BY i.name"),
               
    @NamedQuery(name = "ItemState.findRecentlyDeliveredByProject", query = "SELECT its "
        + " FROM ItemState its, State s, ItemState lits "
        + " WHERE its.state = s.id AND "
        + "       NOT EXISTS(SELECT s2.order FROM State s2 WHERE s2.lane = its.item.type.lane and s2.order > s.order) AND "
        + "       NOT EXISTS(SELECT dits.timestamp FROM ItemState dits WHERE dits.item = its.item AND dits.state = s.id AND dits.timestamp < its.timestamp) AND "
        + "       lits.item = its.item AND "
        + "       lits.state = s.id AND "
        + "       NOT EXISTS(SELECT dits.timestamp FROM ItemState dits WHERE dits.item = lits.item AND dits.timestamp > lits.timestamp) AND "
        + "      its.timestamp > :startDate AND "      
        + "       its.item.project.id = :projectId "
        + " ORDER BY its.timestamp DESC"),
        
    @NamedQuery(name = "ItemState.findRecentlyChangedStateByProject", query = "SELECT its, prevIts "        
        + " FROM ItemState its, State s, ItemState prevIts "
        + " WHERE its.state = s.id AND "
        + "       NOT(s.order = (SELECT max(s2.order) FROM State s2 WHERE s2.lane = its.state.lane)) AND "        
        + "       NOT(s.id = prevIts.state.id) AND "
        + "       prevIts.item = its.item AND "
        + "       its.timestamp > prevIts.timestamp AND "
        + "       NOT EXISTS (SELECT timestamp FROM ItemState allPrevIts WHERE allPrevIts.item = prevIts.item AND allPrevIts.timestamp < its.timestamp AND allPrevIts.timestamp > prevIts.timestamp) AND "

        + "       its.timestamp > :startDate AND "        
        + "       its.item.project.id = :projectId "
        + " ORDER BY its.timestamp DESC"),
                          
    @NamedQuery(name = "ItemState.findByAutocompleteAndProject", query = "SELECT i FROM ItemState i "
        + " WHERE (upper(i.name) LIKE :prefix OR upper(i.shortName) LIKE :prefix) AND "
        + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND "
        + "       i.item.project.id = :projectId "
        + " ORDER BY i.shortName"),
               
    @NamedQuery(name = "ItemState.findMaxETC", query = "SELECT MAX(i.etc) FROM ItemState i WHERE i.item.id = :itemId"),    
               
    @NamedQuery(name = "ItemState.findLatestByProjectAndState", query = "SELECT i FROM ItemState i "
            + " WHERE i.state.id = :stateId AND "
            + "       i.item.project.id = :projectId AND "
            + "       i.item.dismissed = FALSE AND "
            + "       NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) ")     
})

public class ItemState implements Serializable {
   
	private long id;
	// Orders an item's rows. The queries compare timestamps strictly, so two rows of one item that
	// share the latest timestamp are both returned, and a row stamped exactly at :d or :date does
	// not count as before it. For example, rows at 10:00 and 11:00 with :date 11:00 make the 10:00
	// row the state as of that date.
	private Date timestamp;
	private Person person;
	// Many queries skip items whose dismissed flag is set; findOrderedByName,
	// findByProjectOrderedByName, findByAutocompleteAndProject and the ByDate queries do not
	// filter on it.
	private Item item;
	// A row counts as final when its state's order equals the highest order of any state in the
	// same lane, and the NonFinal queries drop such rows. findRecentlyDeliveredByProject instead
	// looks for a state with no higher order in the item type's lane. It takes the item's first
	// row in that state and keeps it only while the item's newest row is still in that state and
	// the first row is after :startDate. findRecentlyChangedStateByProject returns pairs made of a
	// non-final row and the row just before it, when their states differ.
	private State state;
	private State validationTargetState;
	// countByProduct counts every row that points at the product, so one item saved five times
	// with the product counts five, not one.
	private Product product;
	// findLatestByProductAndByVersion keeps the latest rows of the product whose version is unset
	// or differs from :versionId. The explicit IS NULL test is needed because a comparison against
	// a null version is never true.
	private Version version;
	private ItemCategory category;
	private Date dueDate;
	private int value;
    private int priority;
	// findMaxETC takes the largest estimate over all of an item's rows. findLastWithZeroETCByItem
	// takes the newest row whose estimate is zero or below: with estimates 8, 0, 3, 0 in time
	// order it returns the fourth row, and it returns none if the estimate never dropped to zero.
	private double etc;
	private String description;
	private String comment;
	// The autocomplete queries compare upper(name) and upper(shortName) with :prefix as given. The
	// caller must therefore pass the prefix in upper case and add any LIKE wildcard itself, such
	// as AB% to match names starting with ab.
	private String name;
	// Sort key of most list queries; findOrderedByName breaks ties by name, while
	// findByProjectOrderedByName sorts by name alone.
	private String shortName;
	private String href;

	// No-argument constructor that JPA uses to build instances when loading rows.
	public ItemState(){
	}
	
	// Leaves timestamp, name and shortName null although their columns are required, so these must
	// be set before the row is persisted. etc, value and priority start at 0.
	public ItemState(long id, Person person, Item item, State state){
		this.id = id;
		this.person = person;
		this.item = item;
		this.state = state;
	}

    // Same as the four-argument constructor plus the comment; the same required fields still need
    // setting.
    public ItemState(long id, Person person, Item item, State state, String comment){
        this.id = id;
        this.person = person;
        this.item = item;
        this.state = state;
        this.comment = comment;
    }
    
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "IS_STORE")
   public long getId(){
      return this.id;
   }
   
   public void setId(long id){
      this.id = id;
   }

   // TIMESTAMP keeps the time of day, which the ordering between one item's rows relies on;
   // dueDate, by contrast, is mapped as DATE.
   @Temporal (TemporalType.TIMESTAMP)
   @Column(name = "TIMESTAMP", length = 26, nullable = false)
   @NotNull
   public Date getTimestamp(){
      return this.timestamp;
   }
   
   public void setTimestamp(Date timestamp){
      this.timestamp = timestamp;
   }

   // Lazy: the Person is loaded only when first accessed, which needs the persistence context to
   // be still open. The same holds for the other many-to-one links below.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "PERSON", nullable = false)
   @NotNull
   public Person getPerson(){
      return this.person;
   }
   
   public void setPerson(Person person){
      this.person = person;
   }

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "ITEM", nullable = false)
   @NotNull
   public Item getItem(){
      return this.item;
   }
   
   public void setItem(Item item){
      this.item = item;
   }

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "STATE", nullable = false)
   @NotNull
   public State getState(){
      return this.state;
   }
   
   public void setState(State state){
      this.state = state;
   }

   // Optional second state link, nullable because neither @NotNull nor nullable = false is set;
   // none of the named queries read it.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "VALIDATIONTARGETSTATE")
   public State getValidationTargetState(){
      return this.validationTargetState;
   }
   
   public void setValidationTargetState(State validationTargetState){
      this.validationTargetState = validationTargetState;
   }

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "PRODUCT", nullable = true)
   public Product getProduct(){
      return this.product;
   }
   
   public void setProduct(Product product){
      this.product = product;
   }

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "VERSION", nullable = true)
   public Version getVersion(){
      return this.version;
   }
   
   public void setVersion(Version version){
      this.version = version;
   }

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "CATEGORY", nullable = true)
   public ItemCategory getCategory(){
      return this.category;
   }
   
   public void setCategory(ItemCategory category){
      this.category = category;
   }

   @Column(name = "DESCRIPTION")
   public String getDescription(){
      return this.description;
   }
   
   public void setDescription(String description){
      this.description = description;
   }

   @Column(name = "COMMENT")
   public String getComment(){
      return this.comment;
   }
   
   public void setComment(String comment){
      this.comment = comment;
   }

   @Column(name = "NAME", length = 1024, nullable = false)
   @NotNull
   public String getName(){
      return this.name;
   }
   
   public void setName(String name){
      this.name = name;
   }

   @Column(name = "SHORTNAME", length = 256, nullable = false)
   @NotNull
   public String getShortName(){
      return this.shortName;
   }
   
   public void setShortName(String shortName){
      this.shortName = shortName;
   }

   @Column(name = "HREF", length = 1024, nullable = true)
   public String getHref(){
      return this.href;
   }
   
   public void setHref(String href){
      this.href = href;
   }

   @Column(name = "VALUE")
   public int getValue(){
      return this.value;
   }
   
   public void setValue(int value){
      this.value = value;
   }

   @Column(name = "PRIORITY") 
   public int getPriority(){
      return this.priority;
   }
   
   public void setPriority(int priority){
      this.priority = priority;
   }
   
   // Being a primitive double, it can never be null and holds 0.0 until set, which
   // findLastWithZeroETCByItem would match as a zero estimate.
   @Column(name = "ETC", precision = 53, scale = 0, nullable = false)
   @NotNull
   public double getEtc(){
      return this.etc;
   }
   
   public void setEtc(double etc){
      this.etc = etc;
   }

   // DATE keeps only the day, so any time of day set here is not stored.
   @Temporal (TemporalType.DATE)
   @Column(name = "DUEDATE")
   public Date getDueDate(){
      return this.dueDate;
   }
   
   public void setDueDate(Date dueDate){
      this.dueDate = dueDate;
   }

}
