/*
 * Manager for assignments that also holds the id of the role to assign.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Assignment;

public interface AssignmentManager extends Manager<Assignment> {

    Long getRoleId();

    void setRoleId(Long roleId);

}
