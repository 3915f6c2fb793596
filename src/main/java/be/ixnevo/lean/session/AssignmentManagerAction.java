/*
 * Conversation-scoped manager for assignments. It builds on the inherited add, edit, save and
 * create flow and keeps the chosen role as a bare id. newInstance binds a new assignment to the
 * state picked in stateSelection, and edit copies the current role's id into roleId. Before save
 * or create, relink replaces the state and role on current with entities loaded by id. The
 * selected assignment comes from the shared factories component.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Assignment;
import be.ixnevo.lean.entity.Role;
import be.ixnevo.lean.entity.State;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("assignmentManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class AssignmentManagerAction extends AbstractManager<Assignment> implements AssignmentManager {

    private Long roleId;

    @In
    private StateSelection stateSelection;

    @In(create = true)
    private Factories factories;

    @Override
    public String getManagedEntityName() {
        return "Assignment";
    }

    @Override
    protected Assignment newInstance() {
        Assignment assignment = new Assignment();
        // stateSelection must hold a state id, because the new assignment starts in that state.
        assignment.setState(em.find(State.class, stateSelection.getStateId()));
        // Clears any role left over from an earlier edit, so a new assignment starts without one.
        roleId = null;
        return assignment;
    }

    @Override
    public Assignment getSelected() {
        return factories.getAssignmentSelected();
    }

    @Override
    public Long getRoleId() {
        return roleId;
    }

    @Override
    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    @Override
    public void edit() {
        super.edit();
        // Loads the role into the bare id that the form edits.
        roleId = current.getRole().getId();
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
     * Reloads the state by current's own state id and the role from roleId, so both references
     * point at entities loaded by this entity manager. roleId must be set, since JPA rejects a
     * null key in find.
     */
    private void relink() {
        current.setState(em.find(State.class, current.getState().getId()));
        current.setRole(em.find(Role.class, roleId));
    }

    @Override
    public void cancel() {
        super.cancel();
    }
}
