/*
 * Manager contract for ItemRole that also carries the ids chosen in the person and role selects.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemRole;

public interface ItemRoleManager extends Manager<ItemRole> {

	// Related entities' references, to fill selects.
	public Long getCurrentPersonId();
	public void setCurrentPersonId(Long id);

	public Long getCurrentRoleId();
	public void setCurrentRoleId(Long id);

}
