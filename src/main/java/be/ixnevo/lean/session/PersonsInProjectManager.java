/*
 * Manager contract for a project's memberships, adding the project in use, the persons not yet in
 * it, and the group role ids edited with a membership.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.PersonInProject;
import be.ixnevo.lean.entity.Project;

import java.util.List;

public interface PersonsInProjectManager extends Manager<PersonInProject>
{

	Project getProject();

	void setProject(Project project);

	List<Person> getOtherPersons();

	List<Long> getCurrentGroupRoles();
	
	void setCurrentGroupRoles(List currentGroupRoles);
}
