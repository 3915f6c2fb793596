/*
 * Local EJB view of the role manager, adding nothing to the generic Manager contract for Role
 * entities.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Role;

import javax.ejb.Local;

@Local
public interface RoleManager extends Manager<Role> {

}
