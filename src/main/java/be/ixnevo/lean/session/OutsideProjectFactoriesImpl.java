/*
 * Supplies three request-scoped lists to pages: persons, all projects and non-dismissed projects.
 * Each list is loaded by a named query the first time its context variable is looked up. Each list
 * is outjected as a JSF data model, and the row the user picks is injected back into the matching
 * selection field. Observers for PersonChanged and ProjectChanged set the lists to null, so the
 * next lookup runs the query again. The person query also reads the dismissed-persons flag kept by
 * the session-level personManager.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.annotations.datamodel.DataModelSelection;

@Name("outsideProjectFactories")
@Stateful    
@Scope(ScopeType.EVENT)
public class OutsideProjectFactoriesImpl implements OutsideProjectFactories {

	@In
	protected EntityManager em;
	
	@In(create=true)
	private Utilities utilities;
	
	@In(create=true)
	private PersonManager personManager;
	
	@DataModel @SuppressWarnings("unused") 
	private List<Person> allPersons;
	@DataModelSelection("allPersons")
	private Person personSelected;
	
	@DataModel @SuppressWarnings("unused") 
	private List<Project> allProjects;
	@DataModelSelection("allProjects")
	private Project projectSelected;
	
	@DataModel @SuppressWarnings("unused") 
	private List<Project> allNonDismissedProjects;
	@DataModelSelection("allNonDismissedProjects")
	private Project nonDismissedProjectSelected;
	
	/**
	 * Runs when allPersons is requested and absent. personManager.isShowDismissedPersons() decides
	 * whether dismissed persons are included, so a changed flag shows up on the next request.
	 */
	@Factory(value="allPersons")
	public List<Person> getAllPersons() {
		allPersons = em.createNamedQuery("Person.getOrderedByFirstNameAndByLastName")
			.setParameter("showDismissed", personManager.isShowDismissedPersons())
			.getResultList();
		return allPersons;
	}
	
	public Person getPersonSelected() {
		return personSelected;
	}
	
	/**
	 * With create=false, the event reaches only an instance that already exists in this request;
	 * setting the list to null makes the factory above run again.
	 */
	@Observer(value="PersonChanged", create=false)
	public void updatePersons() {
		allPersons = null;
	}
	
	/**
	 * The query takes no parameter, so this list ignores both dismissed flags.
	 */
	@Factory(value="allProjects")
	public List<Project> getAllProjects() {
		allProjects = em.createNamedQuery("Project.getOrderedByName").getResultList();
		return allProjects;
	}
	
	public Project getProjectSelected() {
		return projectSelected;
	}

	/**
	 * Both project lists observe ProjectChanged, so one event clears both.
	 */
	@Observer(value="ProjectChanged", create=false)
	public void updateProjects() {
		allProjects = null;
	}

	@Factory(value="allNonDismissedProjects")
	public List<Project> getAllNonDismissedProjects() {
		allNonDismissedProjects = em.createNamedQuery("Project.getNonDismissedOrderedByName").getResultList();
		return allNonDismissedProjects;
	}
	
	public Project getNonDismissedProjectSelected() {
		return nonDismissedProjectSelected;
	}

	@Observer(value="ProjectChanged", create=false)
	public void updateNonDismissedProjects() {
		allNonDismissedProjects = null;
	}

	@Remove @Destroy
	public void remove() {
	}
}
