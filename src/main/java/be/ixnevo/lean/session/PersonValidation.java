/*
 * Local contract for the account check step: a login and numeric code are set, isValidated checks
 * them, isActivation tells which kind of code passed, and the other methods return navigation
 * outcomes.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface PersonValidation
{

	public abstract String cancel();

	public abstract String proceedToLogin();

	public abstract boolean isActivation();

	public abstract String getLogin();

	public abstract void setLogin(String login);

	public abstract int getValidationCode();

	public abstract void setValidationCode(int validationCode);

	public abstract boolean isValidated();

	public abstract void destroy();

}
