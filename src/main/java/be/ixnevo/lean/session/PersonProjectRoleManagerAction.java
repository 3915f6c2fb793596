/*
 * Manages the role assignments of the selected person within the conversation's project, building
 * on AbstractManager's edit, save, create and delete cycle. The role picked in the UI is held only
 * as an id in groupRoleId and attached as a managed GroupRole by relink before save and create.
 * Creating a role also enrolls the person in the project when they have no PersonInProject for it.
 * Deleting while the person has exactly one listed role also removes that membership; both cases
 * raise "PersonInProjectChanged".
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.GroupRole;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.PersonInProject;
import be.ixnevo.lean.entity.PersonRole;
import be.ixnevo.lean.entity.Project;

import java.util.Date;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("personProjectRoleManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class PersonProjectRoleManagerAction extends AbstractManager<PersonRole>
		implements PersonProjectRoleManager
{

	@In(create=true)
	private PersonsInProjectManager personsInProjectManager;

	@In
	private PersonSelection personSelection;
	
	@In(create=true)
	private MyPermissionResolver permission;

	@In
	private Project project;
	
	private Long groupRoleId;

	@In(create=true)
	private Utilities utilities;

	@In(create=true)
	private Factories factories;
	
	
	public String getManagedEntityName() {
		return "PersonRole";
	}

	@Override
	protected PersonRole newInstance() {
		PersonRole pr = new PersonRole();
		pr.setPerson(em.find(Person.class,
				this.personSelection.getPersonId()));
		// The new role starts with an unsaved GroupRole of id 0 as a placeholder; relink replaces
		// it with the managed GroupRole on save or create.
		GroupRole gr = new GroupRole();
		gr.setId(0L);
		pr.setRole(gr);
		return pr;
	}

	public PersonRole getSelected()
	{
	    return this.factories.getPersonRoleByPersonSelected();
	}

	public Long getGroupRoleId()
	{
		return this.groupRoleId;
	}

	public void setGroupRoleId(Long groupRoleId)
	{
		this.groupRoleId = groupRoleId;
	}

	@Override
	public void edit()
	{
		super.edit();
		// The selection starts at the role already held, so saving without a change keeps the same
		// role.
		this.groupRoleId = this.current.getRole().getId();
	}

	 @Override
	 public void save()
	 {
	     // relink must come before super.save so the row is written with the chosen role, not the
	     // one bound before the edit.
	     relink();
	     super.save();
	 }

	
	@Override
	public void create()
	{
		relink();
		Person person = em.find(Person.class, this.personSelection
				.getPersonId());
		boolean foundPersonInProject = false;
		// Membership is matched with Project.equals against the injected project; the loop only
		// records whether any match exists.
		for (PersonInProject pip : person.getPersonInProjects())
		{
			if (pip.getProject().equals(this.project))
			{
				foundPersonInProject = true;
			}
		}
		/*
		 * If the person is not yet in the project, add them to the project.
		 */
		if (!foundPersonInProject)
		{
			PersonInProject pip = new PersonInProject();
			pip.setPerson(person);
			pip.setProject(this.project);
			pip.setStartDate(new Date());
			em.persist(pip);
			// The new membership is also added to the in-memory collection so later reads of this
			// person see it without reloading.
			person.getPersonInProjects().add(pip);

			events.raiseEvent("PersonInProjectChanged");
		}

		// The role itself is created only after the membership exists.
		super.create();
	}

	// Attaches the managed group role matching the selected id
	private void relink()
	{
		// groupRoleId must be set first, since JPA's find rejects a null id.
		current.setRole(em.find(GroupRole.class, this.groupRoleId));
	}

	@Override
	public void cancel()
	{
		super.cancel();
	}
	
	@Override
	public void delete()
	{
		// A count of one means the role being deleted is the person's last, so their membership in
		// this project is removed as well.
		if (this.factories.getPersonRolesByPerson().size() == 1)
		{
			PersonRole pr = getSelected();
			PersonInProject pipToDelete = null;
			for (PersonInProject pip : pr.getPerson().getPersonInProjects())
			{
				if (project.getId() == pip.getProject().getId())
				{
					pipToDelete = pip;
				}
			}
			if (pipToDelete != null)
			{
				// The membership leaves the person's collection before it is removed, so the
				// loaded person no longer refers to a deleted row.
				pr.getPerson().getPersonInProjects().remove(pipToDelete);
				em.remove(pipToDelete);

				events.raiseEvent("PersonInProjectChanged");
			}
		}
		super.delete();
	}

}
