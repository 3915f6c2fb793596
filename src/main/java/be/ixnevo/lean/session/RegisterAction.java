/*
 * Registers new people and resets passwords within one conversation. register accepts the form
 * only when the password equals verify and the login is unused, then stores the person with a
 * random validation code and renders a validation email. resetPassword looks a person up by login,
 * then by email, replaces the password with a generated one and renders a reset email. Problems
 * are reported through resource-bundle messages attached to the "login" or "verify" controls or
 * shown globally.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.faces.component.UIInput;
import javax.faces.event.ActionEvent;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Events;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.faces.Renderer;
import org.jboss.seam.security.Identity;

@Stateful
@Name("register")
@Scope(ScopeType.CONVERSATION)
public class RegisterAction implements Register {

	@In
	private EntityManager em;

	@In
	private FacesMessages facesMessages;

	/**
	 * Form-bound person; init and start both replace it with an empty one.
	 */
	private Person person;

	private String verify;

	/**
	 * Becomes true only after a successful register and is never reset here.
	 */
	private boolean registered;

	@In(create = true)
	private Renderer renderer;

	@In
	private Events events;

	@In
	private Identity identity;

	@Create
	public void init() {
		person = new Person();
	}

	/**
	 * Joins an existing conversation instead of failing, and discards any half-filled person.
	 */
	@Begin(join = true)
	public String start() {
		person = new Person();
		return "registering";
	}

	@Override
	public String cancel() {
		return "cancelled";
	}

	@Override
	public void register() {
		if (person.getPassword().equals(verify)) {
			List existing = em.createNamedQuery("Person.findByLogin")
					.setParameter("login", person.getLogin()).getResultList();

			// Registration proceeds only when no person has this login.
			if (existing.size() == 0) {
				person.setReports(true);
				person.setDismissed(false);
				// nextInt() % 999999 lies in -999998..999998, abs gives 0..999998 and +1 gives
				// 1..999999; for example -42 becomes 43.
				person.setValidationCode(Math.abs(new SecureRandom().nextInt() % 999999) + 1);
				em.persist(person);
				renderer.render("/emails/validationEmail.xhtml");
				facesMessages.addFromResourceBundle("message_validationEmailSent", person.getEmail());
				registered = true;
			} else {
				facesMessages.addToControlFromResourceBundle("login", "message_loginAlreadyExists", person.getLogin());
			}
		} else {
			facesMessages.addToControlFromResourceBundle("verify", "message_reEnterPassword");
			// Clearing verify forces the user to retype the confirmation.
			verify = null;
		}
	}

	/**
	 * Generates a random password of 8 to 12 letters and digits.
	 */
	public static String generateRandomPassword() {
		Random r = new SecureRandom();
		int newPasswordLength = 8 + r.nextInt(5);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < newPasswordLength; i++) {
			// n maps to lowercase for 0..25, uppercase for 26..51 and digits for 52..61; for
			// example n = 30 gives 'E' and n = 55 gives '3'.
			int n = r.nextInt(62);
			if (n < 26)
				sb.append((char) ('a' + n));
			else if (n < 52)
				sb.append((char) ('A' + n - 26));
			else
				sb.append((char) ('0' + n - 52));
		}
		return sb.toString();
	}

	@Override
	public void resetPassword() {
		// The login form's username field is read as either a login or an email address.
		String userName = identity.getCredentials().getUsername();
		if (userName == null || userName.length() == 0) {
			facesMessages.addFromResourceBundle("message_provideLoginOrEmailAddress");
		} else {
			List<Person> existing = em.createNamedQuery("Person.findByLogin").setParameter("login", userName)
					.getResultList();
			// When the login does not match exactly one person, the value is retried as an email
			// address.
			if (existing.size() != 1) {
				existing = em.createNamedQuery("Person.findByEmail").setParameter("email", userName).getResultList();
			}
			// Both zero and several matches are rejected, so an ambiguous email never resets
			// anyone.
			if (existing.size() != 1) {
				facesMessages.addFromResourceBundle("message_loginOrEmailAddressNotValid", userName);
				verify = null;
			} else {
				// The found person replaces the conversation's person before the new password is
				// set, merged and the email is rendered.
				person = existing.get(0);
				person.setPassword(generateRandomPassword());
				em.merge(person);
				renderer.render("/emails/resetPasswordEmail.xhtml");
				facesMessages.addFromResourceBundle("message_passwordResetSent", person.getEmail());
			}
		}
	}

	@Override
	public boolean isRegistered() {
		return registered;
	}

	@Override
	public String getVerify() {
		return verify;
	}

	@Override
	public void setVerify(String verify) {
		this.verify = verify;
	}

	public void completeBasedOnEmail(ActionEvent ae) {
		// The action component's parent must be a UIInput; its raw submitted value is used, before
		// conversion or validation.
		UIInput input = (UIInput) ae.getComponent().getParent();
		person.setEmail(input.getSubmittedValue().toString());
		PersonManagerAction.completeBasedOnEmail(person);
	}

	@Destroy
	@Remove
	public void destroy() {
	}

	@Override
	public Person getPerson() {
		return person;
	}

	@Override
	public void setPerson(Person person) {
		this.person = person;
	}
}
