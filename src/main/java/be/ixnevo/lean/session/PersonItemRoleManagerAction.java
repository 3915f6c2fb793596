/*
 * Manages the selected person's roles on items of the injected project. The form holds plain item
 * and role ids. save and create first replace current's item and role with the entities loaded for
 * those ids, then hand over to the inherited logic. New roles get placeholder item and role
 * objects with id 0 and a start date of today. The project's latest item states are loaded once
 * per conversation.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemRole;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Role;

import java.util.List;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("personItemRoleManager")
@Stateful 
@Scope(ScopeType.CONVERSATION)
public class PersonItemRoleManagerAction extends AbstractManager<ItemRole> implements PersonItemRoleManager {

	public String getManagedEntityName() {
		return "ItemRole";
	}

	@In private Project project;
	private List<ItemState> projectItemStates;

	@In private PersonSelection personSelection;

	@Override
	protected ItemRole newInstance() {
		// The id-0 placeholders keep getItem().getId() and getRole().getId() usable before a real
		// item and role are chosen; relink later swaps them for loaded entities.
		ItemRole ir = new ItemRole();
		ir.setPerson(em.find(Person.class, personSelection.getPersonId()));
		Item item = new Item();
		item.setId(0L);
		ir.setItem(item);
		Role role = new Role();
		role.setId(0L);
		ir.setRole(role);
		
		ir.setStartDate(utilities.getToday().getTime());
		return ir;
	}

	@In(create=true) 
	private Utilities utilities;

	@In(create=true) 
    private Factories factories;
	public ItemRole getSelected() {
		return factories.getItemRoleByPersonSelected();
	}

	/**
	 * Loaded on the first call and never cleared in the code shown, so item states that change
	 * later in the same conversation are not reloaded.
	 */
	public List<ItemState> getProjectItemStates () {
		if (this.projectItemStates == null) {
			this.projectItemStates = this.em.createNamedQuery("ItemState.findLatestByProject")
					.setParameter("projectId", this.project.getId())
					.getResultList();
		}
		return this.projectItemStates;
	}
	
	private Long itemId;
	
	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	private Long roleId;
	
	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	/**
	 * Copies the selected role's item and role ids into the form fields, so that relink restores
	 * the same links if they are left unchanged.
	 */
	@Override
	public void edit() {
		current = getSelected();
		itemId = current.getItem().getId();
		roleId = current.getRole().getId();
		super.edit();
	}
	
	@Override
	public void save() {
		relink();
		super.save();
	}

	@Override
	public void create() {
		relink();
		super.create();
	}
	
	/**
	 * Loads the item and role by the ids set from the form. save and create both call this first,
	 * so the stored links follow itemId and roleId.
	 */
	private void relink() {
		current.setItem(em.find(Item.class, itemId));
		current.setRole(em.find(Role.class, roleId));
	}
}
