/*
 * Edits the details of the person selected through factories, within one conversation. Each action
 * puts the person it works on into current, which is outjected for the pages. Most actions end
 * with action cleared. Writes go through EntityManager.merge and then raise PersonChanged, which,
 * for example, makes OutsideProjectFactoriesImpl drop its person list. The sign of the validation
 * code tells whether the selected person still needs activation (negative) or validation
 * (positive).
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
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Events;
import org.jboss.seam.faces.FacesMessages;

@Name("personDetailsManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class PersonDetailsManagerAction implements PersonDetailsManager {

	/**
	 * Outjected after each call; required=false allows it to be null before anything is selected.
	 */
	@Out(required=false)
	private Person current;
	/**
	 * Compared with current in changePassword and changed directly by hideInformationPanels.
	 */
	@In
	private Person person;
	@In
	private Project project;
	
	private String action;
	private String verify;
	
	private boolean showFinalStateItems = false;
	
	public String getManagedEntityName() {
		return "Person";
	}

	@In(create=true) 
	private Factories factories;
	
	@In
	private FacesMessages facesMessages;
	@In
	private EntityManager em;
	
	@In
	private Events events;
	
	public Person getSelected() {
		return factories.getSelectedPerson();
	}
	
	/**
	 * A validation code of zero makes both this method and needsValidation return false.
	 */
	public boolean needsActivation() {
		Person selectedPerson = factories.getSelectedPerson();
		return selectedPerson != null && selectedPerson.getValidationCode() < 0;
	}

	public boolean needsValidation() {
		Person selectedPerson = factories.getSelectedPerson();
		return selectedPerson != null && selectedPerson.getValidationCode() > 0;
	}

	/**
	 * EDIT marks edit mode. save, changePassword, dismiss and cancel reset it to null.
	 */
	public String edit() {
		action = "EDIT";
		return select(getSelected());
	}

	/**
	 * Every action ends here. The returned string is a navigation outcome, and only edit passes it
	 * on.
	 */
	private String select(Person p) {
		current = p;
		return "personSelected";	
	}
	
	public void save() {
		em.merge(current);
		action = null;
		events.raiseEvent(getManagedEntityName() + "Changed");
		select(current);
	}
	
	public void preparePasswordChange() {
		select(getSelected());
	}

	public void changePassword() {
		// The re-entered password is checked only when current has the same login as the injected
		// person; otherwise the new password is merged without verification.
		if (person.getLogin().equals(current.getLogin()) && !current.getPassword().equals(verify)) {
			facesMessages.addToControlFromResourceBundle("verify", "message_reEnterPassword");
			// refresh reloads current from the database, discarding the typed password, and verify
			// is cleared for a new attempt.
			em.refresh(current);
			verify = null;
			return;
		} 
		em.merge(current);
		action = null;
		events.raiseEvent(getManagedEntityName() + "Changed");
		select(current);
	}
	
	/**
	 * Works on the factories selection rather than on current, then selects it so that current
	 * follows.
	 */
	public void dismiss(){
		Person selectedPerson = getSelected();
		selectedPerson.setDismissed(true);
		em.merge(selectedPerson);
		action = null;
		events.raiseEvent(getManagedEntityName() + "Changed");
		select(selectedPerson);
	}
	
	public void cancel() {
		action = null;
		select(getSelected());
	}
	
	public String getAction() {
		return action;
	}
	
	public String getVerify() {
		return verify;
	}

	public void setVerify(String verify) {
		this.verify = verify;
	}
	
	/**
	 * Changes the injected person, not current, and still raises PersonChanged.
	 */
	public void hideInformationPanels() {
		person.setShowInfoPanels(false);
		em.merge(person);
		events.raiseEvent(getManagedEntityName() + "Changed");
	}
	
	@Remove @Destroy
	public void remove() {
	}
}
