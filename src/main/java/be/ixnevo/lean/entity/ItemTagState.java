/*
 * Records one change to an item-tag link in LEAN.ITEMTAGSTATE: who made it, when, an optional
 * comment and whether the link was removed. Ids come from LEAN.ITS_SEQ, and findByItem reads the
 * current tags of an item from these rows.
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

@Entity
@Table(name = "ITEMTAGSTATE", schema = "LEAN")
@SequenceGenerator(name = "ITS_STORE", sequenceName = "LEAN.ITS_SEQ")
@NamedQueries({
    // Takes the newest row of each link of :itemId and keeps it only if that row is not removed,
    // so a removed link drops out rather than falling back to an earlier row. A link with rows at
    // t1 (kept) and t2 (removed) yields nothing; adding a t3 row that is not removed yields t3.
    // Results are ordered by row id.
    @NamedQuery(name = "ItemTagState.findByItem", query = "SELECT i FROM ItemTagState i, ItemTag it "
            + " WHERE i.itemtag.id = it.id AND "
            + "       it.item.id = :itemId AND "
            + "       i.removed = FALSE AND "
            + "       NOT EXISTS(SELECT i2.timestamp FROM ItemTagState i2 WHERE it.id = i2.itemtag.id and i2.timestamp > i.timestamp) "
            + " ORDER BY i.id")
})

public class ItemTagState implements Serializable {
   
	// Assigned from the ITS_STORE generator and used as the sort order of findByItem.
	private long id;
	private Date timestamp;
	private Person person;
	private ItemTag itemtag;
	private String comment;
	private boolean removed;

	public ItemTagState(){
	}
	
	// Leaves timestamp null although its column is required, so it must be set before persisting;
	// otherwise findByItem cannot order this row against the link's other rows.
	public ItemTagState(long id, Person person, ItemTag itemtag, boolean removed){
		this.id = id;
		this.person = person;
		this.itemtag = itemtag;
		this.removed = removed;
	}

    public ItemTagState(long id, Person person, ItemTag itemtag, String comment, boolean removed){
        this.id = id;
        this.person = person;
        this.itemtag = itemtag;
        this.comment = comment;
        this.removed = removed;
    }
    
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ITS_STORE")
   public long getId(){
      return this.id;
   }
   
   public void setId(long id){
      this.id = id;
   }

   @Temporal (TemporalType.TIMESTAMP)
   @Column(name = "TIMESTAMP", length = 26, nullable = false)
   @NotNull
   public Date getTimestamp(){
      return this.timestamp;
   }
   
   public void setTimestamp(Date timestamp){
      this.timestamp = timestamp;
   }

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
   @JoinColumn(name = "ITEMTAG", nullable = false)
   @NotNull
   public ItemTag getItemtag(){
      return this.itemtag;
   }
   
   public void setItemtag(ItemTag itemtag){
      this.itemtag = itemtag;
   }

   @Column(name = "COMMENT")
   public String getComment(){
      return this.comment;
   }
   
   public void setComment(String comment){
      this.comment = comment;
   }

   // Primitive, so it defaults to false when not set, and a new row then counts as the tag being
   // present.
   @Column(name = "REMOVED", nullable = false)
   @NotNull
   public boolean isRemoved(){
      return this.removed;
   }
   
   public void setRemoved(boolean removed){
      this.removed = removed;
   }

}
