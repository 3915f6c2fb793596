/*
 * Manages tags on an item as an append-only history: save and delete always persist a new
 * ItemTagState instead of updating a row. create first persists a new ItemTag linking the item and
 * the tag, then persists current as its first state. Every path raises "ItemTagChanged" and clears
 * the inherited action.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemTag;
import be.ixnevo.lean.entity.ItemTagState;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Tag;

import java.util.Date;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Name("itemTagManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemTagManagerAction extends AbstractManager<ItemTagState>
implements ItemTagStateManager {

	// Used to display messages
	@In private FacesMessages facesMessages;

	@In private Person person;

	@In private ItemDetailsManager itemDetailsManager;

	@In(create=true)private Utilities utilities;

	@In(create = true)
	private Factories factories;

	public String getManagedEntityName() {
		return "ItemTag";
	}

	@Override
	protected ItemTagState newInstance() {
		ItemTagState its = new ItemTagState();
		its.setPerson(person);
		ItemTag it = new ItemTag();
		// create reads only the item id and the tag id from these objects and persists a fresh
		// ItemTag, so these zero ids are never stored.
		it.setId(0L);
		it.setItem(itemDetailsManager.getCurrent().getItem());
		Tag t = new Tag();
		t.setId(0L);
		it.setTag(t);
		its.setItemtag(it);
		return its;
	}

	public ItemTagState getSelected() {
		return factories.getItemTagSelected();
	}

	@Override
	public void save() {
		// Load persistent Item Tag
		ItemTagState its = new ItemTagState();
		// current itself is not persisted; the ItemTag is loaded by its id, and a new state
		// records current's comment, the injected person, the current time and removed false.
		its.setItemtag(em.find(ItemTag.class, current.getItemtag().getId()));
		its.setTimestamp(new Date());
		its.setPerson(person);
		its.setComment(current.getComment());
		// The comment was typed into the selected state; the new state carries it, so the selected
		// one gets its own comment back.
		em.refresh(current);
		its.setRemoved(false);
		em.persist(its);
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
	}

	@Override
	public void create() {
		ItemTag it = new ItemTag();
		// The Item and Tag are loaded as managed entities, and the ItemTag is persisted before the
		// state that refers to it.
		it.setItem(em.find(Item.class, current.getItemtag().getItem().getId()));
		it.setTag(em.find(Tag.class, current.getItemtag().getTag().getId()));
		em.persist(it);
		current.setItemtag(it);
		// The person is reloaded by id so the persisted state refers to a managed Person.
		current.setPerson(em.find(Person.class, current.getPerson().getId()));
		current.setTimestamp(new Date());
		current.setRemoved(false);
		em.persist(current);
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
	}

	@Override
	public void delete() {
		// Reattach the selected Item Tag and record a removed state for it
		ItemTagState its = new ItemTagState();
		// merge returns a managed copy of the selected ItemTag for the new state to reference; the
		// selected state itself is left unchanged.
		its.setItemtag(em.merge(getSelected().getItemtag()));
		its.setTimestamp(new Date());
		its.setPerson(person);
		its.setComment("Dismissed");
		its.setRemoved(true);
		em.persist(its);
		events.raiseEvent(getManagedEntityName() + "Changed");
		action = null;
	}

}
