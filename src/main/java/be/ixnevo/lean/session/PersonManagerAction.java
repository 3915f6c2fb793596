/*
 * Session-level manager for Person entities. Besides the inherited create and save, it registers a
 * person from an email address with a negative validation code and sends an activation email. It
 * keeps a cached list of the injected person's projects, and it dismisses or reactivates persons.
 * The project list is dropped when ProjectChanged arrives or the dismissed-projects flag changes,
 * so the next read queries again. Dismiss and reactivate flush and then raise PersonChanged, so
 * observers such as OutsideProjectFactoriesImpl reload their person list.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.security.SecureRandom;
import java.util.List;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.faces.Renderer;

@Name("personManager")
@Stateful 
@Scope(ScopeType.SESSION)
public class PersonManagerAction extends AbstractManager<Person> implements PersonManager {

	@In private Person person;

	@In(create=true) private PersonSelection personSelection;
	
	@In private FacesMessages facesMessages;
	
	public String getManagedEntityName() {
		return "Person";
	}

	/**
	 * The height is 80 plus 25 per project, with 120 as the minimum: 0 or 1 project gives 120, 2
	 * give 130 and 3 give 155.
	 */
	public int getProjectSelectionPanelHeight(){
		return Math.max(120, 60 + getAllMyProjects().size() * 25 + 20);
	}
	
	@Override
	protected Person newInstance() {
		return new Person();
	}
	
	@In(create=true) 
	private OutsideProjectFactories outsideProjectFactories;
	
	public Person getSelected() {
		return outsideProjectFactories.getPersonSelected();
	}

	/**
	 * Uppercases only the first character, and null stays null; for example, abc becomes Abc.
	 */
	private static String capitalizeFirst(String s) {
		if (s == null) {
			return null;
		}
		return s.substring(0, 1).toUpperCase() + (s.length() > 1 ? s.substring(1) : "");
	}

	/**
	 * Fills login, first name, last name and initials from the part of the email before @, keeping
	 * any value already set. Nothing changes when the email has no @ or starts with one. Example:
	 * an email beginning ab.cd.ef@ with no fields set gives login ab.cd.ef, first name Ab, last
	 * name Cd ef and initials ACD.
	 */
	public static void completeBasedOnEmail(Person p) {
		int atIndex = p.getEmail().indexOf('@');
		if (atIndex > 0) {
			// An existing login takes the place of the email prefix, so the names are derived from
			// it.
			String login = (p.getLogin() == null ? p.getEmail().substring(0, atIndex) : p.getLogin());
			int dotIndex = login.indexOf('.');
			String firstName;
			String lastName;
			String initials;
			// Because the test is dotIndex > 0, a login with no dot, or one starting with a dot,
			// is treated as a single first name.
			if (dotIndex > 0) {
				firstName = (p.getFirstName() == null ? capitalizeFirst(login.substring(0, dotIndex)) : p.getFirstName());
				lastName = (p.getLastName()  == null ? capitalizeFirst(login.substring(dotIndex + 1).replaceAll("\\.", " ")) : p.getLastName());
				// The initials take the first letters of both names, plus the uppercased second
				// letter of the last name when it has one.
				initials = (p.getInitials() == null ? "" + firstName.charAt(0) + lastName.charAt(0) + (lastName.length() > 1 ? Character.toUpperCase(lastName.charAt(1)) : "") : p.getInitials());  
			} else {
				firstName = (p.getFirstName() == null ? capitalizeFirst(login) : p.getFirstName());
				lastName = (p.getLastName()  == null ? "" : p.getLastName());
				// Without a dot, the initials are the first letter of the first name, followed by
				// the first letter of the last name only when a last name was already set.
				initials = (p.getInitials() == null ? "" + firstName.charAt(0) + (lastName.length() > 0 ? lastName.charAt(0) : "") : p.getInitials());  
			}
			p.setLogin(login);
			p.setFirstName(firstName);
			p.setLastName(lastName);
			p.setInitials(initials);
		}
	}

	@In(value="renderer", create=true)
	private Renderer renderer;

	/**
	 * Registers current without a usable password. The negative validation code makes
	 * PersonDetailsManagerAction.needsActivation return true when this person is selected.
	 */
	public void createToActivate() {
		completeBasedOnEmail(current);
		current.setReports(true); // sensible defaults
		current.setDismissed(false); // sensible defaults
		current.setPassword("");	// cannot be set at first registration: must be activated
		// nextInt()%999999 lies between -999998 and 999998; taking abs, negating and subtracting
		// one maps it to -1 through -999999, so the code is never zero or positive.
		current.setValidationCode(- Math.abs((new SecureRandom()).nextInt()%999999) - 1); // generate random negative validation code
		create();
		personSelection.selectPerson(current);
		renderer.render("/emails/activationEmail.xhtml");
		facesMessages.addFromResourceBundle("message_activateEmailSentTo", current.getEmail());
	}

	private List<Project> allMyProjects;
	/**
	 * The query is chosen by displayDismissedProjects, and the result stays cached in this
	 * session-scoped bean until it is reset.
	 */
	public List<Project> getAllMyProjects() {
		if (allMyProjects == null) {
			if (displayDismissedProjects) {
				allMyProjects = em.createNamedQuery("Project.findIncludingDismissedByPerson").setParameter("personId", person.getId()).getResultList();
			} else {
				allMyProjects = em.createNamedQuery("Project.findByPerson").setParameter("personId", person.getId()).getResultList();
			}		
		}
		return allMyProjects;
	}
	
	@Observer(value="ProjectChanged", create=false)
	public void resetAllMyProjects() {
		allMyProjects = null;
	}
	
	private boolean displayDismissedProjects = false;
	
	public boolean isDisplayDismissedProjects() {
		return displayDismissedProjects;
	}

	/**
	 * Resetting makes the next getAllMyProjects call use the query for the new flag.
	 */
	public void setDisplayDismissedProjects(boolean displayDismissedProjects) {
		this.displayDismissedProjects = displayDismissedProjects;
		resetAllMyProjects();
	}

	private boolean showDismissedPersons = false;

	public boolean isShowDismissedPersons() {
		return showDismissedPersons;
	}

	/**
	 * No event is raised here; OutsideProjectFactoriesImpl reads this flag when it next builds
	 * allPersons.
	 */
	public void setShowDismissedPersons(boolean showDismissedPersons) {
		this.showDismissedPersons = showDismissedPersons;
	}

	/**
	 * A null person is ignored. flush writes the change before PersonChanged is raised, so
	 * observers that query again see the change.
	 */
	public void dismiss(Person p) {
		if (p != null) {
			p.setDismissed(true);
			em.merge(p);
			em.flush();
			events.raiseEvent("PersonChanged");
		}
	}

	/**
	 * Mirror of dismiss, clearing the dismissed flag instead of setting it.
	 */
	public void reactivate(Person p) {
		if (p != null) {
			p.setDismissed(false);
			em.merge(p);
			em.flush();
			events.raiseEvent("PersonChanged");
		}
	}

}
