/*
 * Exposes the person and project lists with their selected rows, and methods that drop those lists
 * so that they are loaded again.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.util.List;

public interface OutsideProjectFactories {

	List<Person> getAllPersons();

	Person getPersonSelected();

	void updatePersons();

	List<Project> getAllProjects();

	Project getProjectSelected();

	void updateProjects();

	List<Project> getAllNonDismissedProjects();

	Project getNonDismissedProjectSelected();

	void updateNonDismissedProjects();

	void remove();

}
