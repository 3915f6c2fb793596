/*
 * Conversation-scoped manager for GroupRole built on AbstractManager. New roles are bound to the
 * group of the selected project and the selection comes from factories. After save or create, the
 * group's id is passed to utilities.setCustomProjectSecurityTemplate.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.GroupRole;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("groupRoleManager")
@Scope(ScopeType.CONVERSATION)
public class GroupRoleManagerImpl extends AbstractManager<GroupRole>
		implements GroupRoleManager {
	@In
	protected EntityManager em;

	@In(create = true)
	private Utilities utilities;
	@In(create = true)
	private ProjectSelection projectSelection;
	@In(create = true)
	private Factories factories;

	@Override
	public String getManagedEntityName() {
		return "GroupRole";
	}

	/**
	 * Requires projectSelection.getProject() to return a project; if it returns null, getGrp()
	 * fails with a NullPointerException.
	 */
	@Override
	protected GroupRole newInstance() {
		GroupRole groupRole = new GroupRole();
		groupRole.setGrp(projectSelection.getProject().getGrp());
		return groupRole;

	}

	@Override
	public GroupRole getSelected() {
		return factories.getGroupRoleSelected();
	}
	
	/**
	 * Runs after super.save, so it reads the group of the role just saved in current.
	 */
	@Override
	public void save() {
		super.save();
		utilities.setCustomProjectSecurityTemplate(this.current.getGrp().getId());
	}
	
	@Override
	public void create() {
		super.create();
		utilities.setCustomProjectSecurityTemplate(this.current.getGrp().getId());
	}

	/*
	 * Bean lifecycle methods
	 */
	@Override
	@Remove
	@Destroy
	public void remove() {
	}
}
