/*
 * Checks a login and code against a person whose account is not yet validated and, on a match,
 * clears the code and saves the person. The result is cached in validated and computed again only
 * after setLogin or setValidationCode change a value. The sign of the code chooses the flow:
 * positive codes are validation codes, negative ones activation codes. When the check fails, a new
 * code of the same kind is stored and the matching email is sent.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;

import java.security.SecureRandom;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.faces.Renderer;

@Stateful
@Name("personValidation")
@Scope(ScopeType.CONVERSATION)
public class PersonValidationAction implements PersonValidation
{

	@In(required=false)
	private Person person;

	@In
	private EntityManager em;

	@In
	private FacesMessages facesMessages;

	@In(create=true)
	private Utilities utilities;
	
	private String login;

	private int validationCode;

	/**
	 * A Boolean so that null can mean not yet checked.
	 */
	private Boolean validated;
	
	private boolean activation;
	
	@In(create=true)
	private PersonSelection personSelection;
	
	@In(create=true)
	private Register register;
	
	@In(create=true)
	private Renderer renderer;

	public String cancel()
	{
		return "cancelled";
	}

	public String proceedToLogin()
	{
		return "validated";
	}

	public boolean isActivation()
	{
		return activation;
	}

	public boolean isValidated()
	{
		if (validated == null)
		{
			if (login != null)
			{
				List<Person> existing = em.createNamedQuery(
						"Person.findNotValidatedByLogin").setParameter("login",
						login).getResultList();

				// Exactly one match is required; zero or several matches yield
				// message_validationNotRequired.
				if (existing.size() == 1)
				{
					person = existing.get(0);
					// if login filled in and validation code
					if (validationCode != 0)
					{
						// exists person with validation code, login and
						// validated code set to false
						if (person.getValidationCode() == validationCode)
						{
							// A negative code marks an activation, e.g. -4821 gives activation
							// true and 4821 gives false.
							activation = validationCode < 0;

							person.setValidationCode(0);
							// Admin is granted only when utilities reports no admin yet.
							person.setAdmin(!utilities.hasAdmin());

							em.merge(person);
							em.flush();
							validated = true;
						}
						else
						{
							validated = false;
	
							facesMessages.addFromResourceBundle(
	
							"message_validationCodeIncorrect");
						}
					}
					else
					{
						validated = false;

						facesMessages.addFromResourceBundle(
								"message_validationCodeMissing");
					}
					if (!validated)
					{
						// A positive stored code leads to a new positive code and the validation
						// email; zero or negative leads to a new negative code and the activation
						// email.
						if (person.getValidationCode() > 0) 
						{
							// nextInt() % 999999 lies in -999998..999998, so abs plus 1 gives
							// 1..999999; the same arithmetic negated gives -1..-999999 below.
							person.setValidationCode(Math.abs(new SecureRandom()
									.nextInt() % 999999) + 1);
						

							em.merge(person);

	                        // The person is handed to register before the validation email is
	                        // rendered, and to personSelection before the activation email.
	                        register.setPerson(person);

							renderer.render("/emails/validationEmail.xhtml");
							facesMessages.addFromResourceBundle("message_validationCodeIncorrectResentValidation",person.getEmail());
						}
						else
						{
							person.setValidationCode(-Math.abs(new SecureRandom()
									.nextInt() % 999999) - 1);
						

							em.merge(person);

	                        personSelection.selectPerson(person);
							renderer.render("/emails/activationEmail.xhtml");
							facesMessages.addFromResourceBundle("message_validationCodeIncorrectResentActivation",person.getEmail());
						}
					}
				}
				else
				{
					validated = false;
					facesMessages.addFromResourceBundle(
							"message_validationNotRequired", login);
				}

			}
			else
			{
				validated = false;
				facesMessages
						.addFromResourceBundle("message_missingLogin");
			}
		}
		return validated;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		// The cached result survives only when the login is non-null and unchanged; any other
		// value forces a new check.
		validated = login != null && login.equals(this.login) ? validated : null;
		this.login = login;
	}

	public int getValidationCode()
	{
		return validationCode;
	}

	public void setValidationCode(int validationCode)
	{
		// Setting the same code again keeps the cached result.
		validated = validationCode == this.validationCode ? validated : null;
		this.validationCode = validationCode;
	}

	@Destroy
	@Remove
	public void destroy()
	{
	}
}
