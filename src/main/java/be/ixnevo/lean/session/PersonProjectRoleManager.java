/*
 * Person-role manager that also carries the id of a chosen group role.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.PersonRole;

public interface PersonProjectRoleManager extends Manager<PersonRole> {

	public abstract Long getGroupRoleId();
	
	public abstract void setGroupRoleId(Long groupRoleId);

}
