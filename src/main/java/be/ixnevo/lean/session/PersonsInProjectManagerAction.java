/*
 * Manages the memberships of persons in the injected project, together with the group roles each
 * member holds. edit loads the member's role ids into currentGroupRoles; the UI edits that list,
 * and save and create turn it into PersonRole rows. Deleting keeps the membership row and sets its
 * end date. Each change raises "PersonInProjectChanged".
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.GroupRole;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.PersonInProject;
import be.ixnevo.lean.entity.PersonRole;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.utils.date.ISOCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("personsInProjectManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class PersonsInProjectManagerAction extends
		AbstractManager<PersonInProject> implements PersonsInProjectManager
{

	@In
	private Project project;

	@In
	private Person person;

	private List<Long> currentGroupRoles;

	@In(create=true)
	private Factories factories;




	public String getManagedEntityName()
	{
		return "PersonInProject";
	}

	protected PersonInProject newInstance()
	{
		PersonInProject pp = new PersonInProject();
            
        // Only the year, month and day of now are copied to a second calendar, whose time is then
        // used as the start date.
        Calendar now = new ISOCalendar();
        now.setTime(new Date());
        
		Calendar today = new ISOCalendar();
        today.set(Calendar.YEAR, now.get(Calendar.YEAR));
        today.set(Calendar.MONTH, now.get(Calendar.MONTH));
        today.set(Calendar.DATE, now.get(Calendar.DATE));
       	pp.setStartDate(today.getTime());
		pp.setPerson(this.person);
		pp.setProject(this.project);
		return pp;
	}

	private List<PersonRole> getPersonRoles(PersonInProject pip)
	{
		return this.em.createNamedQuery("PersonRole.findByProjectAndPerson").setParameter("projectId",
				pip.getProject().getId()).setParameter("personId",
				pip.getPerson().getId()).getResultList();
	}

	@Override
	public void edit()
	{
		super.edit();
		// The list is rebuilt on each edit from the roles stored for this project and person.
		this.currentGroupRoles = new LinkedList<Long>();
		List<PersonRole> personRoles = getPersonRoles(this.current);
		for (PersonRole pr : personRoles)
		{
			this.currentGroupRoles.add(new Long(pr.getRole().getId()));
		}
	}

	@Override
	public void save()
	{
		super.save();
		// Reconciles stored roles with the selected ids: a stored role still selected is taken off
		// the list, one no longer selected is deleted, and what remains is created. With stored
		// {1,2} and selected {2,3}, role 1 is deleted, 2 kept and 3 created.
		List<PersonRole> previousGroupRoles = getPersonRoles(this.current);
		for (PersonRole pr : previousGroupRoles)
		{
			// Passing a Long selects List.remove(Object), which matches by value; the list is
			// consumed, so currentGroupRoles must be set again before another save.
			if (!this.currentGroupRoles.remove(new Long(pr.getRole().getId())))
			{
				this.em.remove(pr);
			}
		}
		for (Long groupRoleId : this.currentGroupRoles)
		{
			PersonRole pr = new PersonRole();
			pr.setRole(em.find(GroupRole.class, groupRoleId));
			pr.setPerson(this.current.getPerson());
			this.em.persist(pr);
		}

		this.events.raiseEvent(getManagedEntityName() + "Changed");
	}

    
	public PersonInProject getSelected()
	{
		return this.factories.getPersonInProjectSelected();
	}

	public List<Person> getOtherPersons()
	{
		// Returns the persons who are not in the current project.
		return em.createNamedQuery("Person.findNotInProject").setParameter("projectId",this.project.getId()).getResultList();
	}

	/* (non-Javadoc)
     * @see Manager#create()
     */
    public void create()
    {
        // The person is loaded by id, and a new membership copied from current is persisted
        // instead of current itself.
        Person person = em.find(Person.class, this.current.getPerson().getId());
        PersonInProject newPersonInProject = this.createPersonInProject(person, this.current);
        this.em.persist(newPersonInProject);

        this.action = null;

		// currentGroupRoles must have been set, through edit or the setter, before create.
		for (Long groupRoleId : this.currentGroupRoles)
		{
			PersonRole pr = new PersonRole();
			pr.setRole(em.find(GroupRole.class, groupRoleId));
			pr.setPerson(person);
			this.em.persist(pr);
		}

		this.events.raiseEvent(getManagedEntityName() + "Changed");
    }
    
    /* (non-Javadoc)
     * @see Manager#delete()
     */
    public void delete()
    {
    	PersonInProject selected = this.getSelected();
        // Deleting ends the membership at the current time; the row and its roles stay.
        selected.setEndDate(new Date());
        selected = em.merge(selected);
        this.events.raiseEvent(getManagedEntityName() + "Changed");
        this.action = null;
    }

    private PersonInProject createPersonInProject(Person person, PersonInProject current)
    {
        PersonInProject newInstance = new PersonInProject();
        newInstance.setPerson(person);
        newInstance.setProject(this.project);
        newInstance.setComment(current.getComment());
        newInstance.setStartDate(current.getStartDate());
        newInstance.setEndDate(current.getEndDate());
        return newInstance;
    }

    public Project getProject()
	{
		return this.project;
	}

	public void setProject(Project project)
	{
		this.project = project;
	}

    public List<Long> getCurrentGroupRoles()
	{
    	return this.currentGroupRoles;
	}
 
    public void setCurrentGroupRoles(List currentGroupRoles)
	{
		// Each element is converted through toString, so both 5 and "5" become 5L; a non-numeric
		// element throws NumberFormatException.
		this.currentGroupRoles = new ArrayList<Long>();
		for (Object groupRoleId : currentGroupRoles)
		{
			this.currentGroupRoles.add(new Long(Long.parseLong(groupRoleId.toString())));
		}
	}
}
