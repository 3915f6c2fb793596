/*
 * Person manager that adds the injected person's project list and its panel height, the dismissed
 * display flags, registration with activation, and dismissing or reactivating a person.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.util.List;

public interface PersonManager extends Manager<Person> {

	public int getProjectSelectionPanelHeight();

	public void createToActivate();
	
	public List<Project> getAllMyProjects();
	
	public void resetAllMyProjects();
	
	public boolean isDisplayDismissedProjects();

	public void setDisplayDismissedProjects(boolean displayDismissedProjects);
	
	public boolean isShowDismissedPersons();

	public void setShowDismissedPersons(boolean showDismissedPersons);

	public void dismiss(Person p);

	public void reactivate(Person p);

}
