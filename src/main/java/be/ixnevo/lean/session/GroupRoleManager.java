/*
 * Local EJB view that manages GroupRole entities through the generic Manager contract.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.GroupRole;

import javax.ejb.Local;

@Local
public interface GroupRoleManager extends Manager<GroupRole> {

}
