/*
 * Provides create, read, update and delete for item roles on top of AbstractManager, which
 * supplies current and em. The form binds plain ids instead of entities. add and edit copy the
 * person and role ids out of current. save and create resolve those ids back to entities before
 * delegating, so both ids must be set before either call.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemRole;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Role;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Name("itemRoleManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemRoleManagerAction extends AbstractManager<ItemRole>
implements ItemRoleManager {

	// Used to display messages
	@In private FacesMessages facesMessages;

	@In private Person person;

	@In private ItemDetailsManager itemDetailsManager;

	private Long currentPersonId;

	private Long currentRoleId;

	@In(create=true)private Utilities utilities;

	@In(create = true)
	private Factories factories;

	public String getManagedEntityName() {
		return "ItemRole";
	}

	@Override
	protected ItemRole newInstance() {
		ItemRole ir = new ItemRole();
		ir.setPerson(person);
		ir.setItem(itemDetailsManager.getCurrent().getItem());
		Role role = new Role();
		// A new Role with only id 0 keeps the role non-null; relink replaces it with the entity
		// found for currentRoleId.
		role.setId(0L);
		ir.setRole(role);
		// The start date is today's date as returned by utilities.
		ir.setStartDate(utilities.getToday().getTime());
		return ir;
	}

	public ItemRole getSelected() {
		return factories.getItemRoleSelected();
	}

	public Long getCurrentPersonId() {
		return currentPersonId;
	}

	public void setCurrentPersonId(Long currentPersonId) {
		this.currentPersonId = currentPersonId;
	}

	public Long getCurrentRoleId() {
		return currentRoleId;
	}

	public void setCurrentRoleId(Long currentRoleId) {
		this.currentRoleId = currentRoleId;
	}

	@Override
	public void add() {
		super.add();
		// Runs after super.add so it reads current as add left it.
		setIds();
	}

	@Override
	public void edit() {
		super.edit();
		setIds();
	}

	@Override
	public void save() {
		// relink must come before super.save so the saved role refers to managed Person and Role
		// entities.
		relink();
		super.save();
	}

	@Override
	public void create() {
		relink();
		super.create();
	}

	private void setIds() {
		// A missing person or role gives a null id rather than an exception.
		currentPersonId = current.getPerson() != null ? Long.valueOf(current.getPerson().getId()) : null;
		currentRoleId = current.getRole() != null ? Long.valueOf(current.getRole().getId()) : null;
	}

	private void relink() {
		// An id with no row makes find return null and clears that relation; a null id is rejected
		// by JPA.
		current.setPerson(em.find(Person.class, currentPersonId));
		current.setRole(em.find(Role.class, currentRoleId));
	}

	@Override
	public void cancel() {
		super.cancel();
	}
}
