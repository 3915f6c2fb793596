/*
 * Links one Item to one Tag as a row of LEAN.ITEMTAG, with ids from LEAN.IT_SEQ. The link's
 * changes live in its ItemTagState rows, which point back to it through their itemtag property and
 * follow it through every persistence operation.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.validator.NotNull;

@Entity
@Table(name = "ITEMTAG", schema = "LEAN")
@SequenceGenerator(name = "IT_STORE", sequenceName = "LEAN.IT_SEQ")

public class ItemTag implements Serializable {
   
	private long id;
	private Item item;
	private Tag tag;
	/**
	 * Starts as an empty set, so a link built by the shorter constructors never returns null here;
	 * the four-argument constructor stores the caller's set as given.
	 */
	private Set<ItemTagState> itemTagStates = new HashSet<ItemTagState>(0);

	public ItemTag(){
	}
	
	public ItemTag(long id, Item item, Tag tag){
		this.id = id;
		this.item = item;
		this.tag = tag;
	}

	public ItemTag(long id, Item item, Tag tag, Set<ItemTagState> itemTagStates){
		this.id = id;
		this.item = item;
		this.tag = tag;
		this.itemTagStates = itemTagStates;
	}
   
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "IT_STORE")
   public long getId(){
      return this.id;
   }
   
   public void setId(long id){
      this.id = id;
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
   @JoinColumn(name = "TAG", nullable = false)
   @NotNull
   public Tag getTag(){
      return this.tag;
   }
   
   public void setTag(Tag tag){
      this.tag = tag;
   }

   /**
    * mappedBy makes ItemTagState.itemtag own the foreign key, so adding a state to this set alone
    * does not fill its ITEMTAG column; the state must also reference this link. Cascade ALL makes
    * persisting, merging or removing the link do the same to its states.
    */
   @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "itemtag")
   public Set<ItemTagState> getItemtagstates(){
      return this.itemTagStates;
   }
   
   public void setItemtagstates(Set<ItemTagState> itemTagStates){
      this.itemTagStates = itemTagStates;
   }

}
