/*
 * Item-role manager that also carries the ids of the chosen item and role, and the latest item
 * states of a project.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemRole;
import be.ixnevo.lean.entity.ItemState;

import java.util.List;

public interface PersonItemRoleManager extends Manager<ItemRole> {

	public abstract Long getItemId();

	public abstract void setItemId(Long itemId);

	public abstract Long getRoleId();

	public abstract void setRoleId(Long roleId);
	
	List<ItemState> getProjectItemStates ();

}
