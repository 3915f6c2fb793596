/*
 * Manages Role entities through AbstractManager. It gives each new role a default colour and ties
 * each created role to the methodology currently chosen in methodologySelection.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Methodology;
import be.ixnevo.lean.entity.Role;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("roleManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class RoleManagerAction extends AbstractManager<Role> implements RoleManager {

	@In(create=true)
	private MethodologySelection methodologySelection;

	@In(create=true)
	private Factories factories;

	public String getManagedEntityName() {
		return "Role";
	}
	
	@Override
    protected Role newInstance() {
    	Role role = new Role();
    	// Every new role starts with this colour until the user changes it.
    	role.setColor("#8080FF");
    	return role;
    }
    
    public Role getSelected() {
		return factories.getRoleSelected();
	}
	
	@Override
	public void create() {
		Long methodologyId = methodologySelection.getMethodologyId();
		// A null, zero or negative id means no methodology chosen, so the role goes to the one
		// that allRoles lists (the project's).
		Methodology methodology = (methodologyId != null && methodologyId > 0) ? em.find(Methodology.class, methodologyId) : factories.getMethodology();
		current.setMethodology(methodology);
		// The methodology is set on current first, so it is already in place when the inherited
		// create runs.
		super.create();
	}
}
