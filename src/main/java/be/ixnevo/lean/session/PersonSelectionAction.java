/*
 * Holds the selected person's id for the length of the conversation. selectPerson stores the id
 * and returns the "personSelected" outcome, and other beans read it through getPersonId.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Name("personSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class PersonSelectionAction implements PersonSelection
{

	@In(required = false)
	private Person person;

	@In(required = false)
	private Project project;

	/**
	 * Null until a person is selected.
	 */
	Long personId;

	@In
	private FacesMessages facesMessages;

	@In
	private EntityManager em;

	public String selectPerson(Person person)
	{
		// The person must not be null; only its id is kept, not the entity.
		setPersonId(person.getId());
		return "personSelected";
	}


	/**
	 * The body is empty; the annotations make the container discard the stateful bean when its
	 * context is destroyed.
	 */
	@Remove
	@Destroy
	public void remove()
	{
	}

	
	public Long getPersonId()
	{
		return personId;
	}

	public void setPersonId(Long personId)
	{
		this.personId = personId;
	}

}
