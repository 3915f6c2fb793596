/*
 * Local EJB view of actions on one person's details: editing, saving, dismissing, password change
 * and activation or validation checks.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface PersonDetailsManager {

	boolean needsActivation();

	boolean needsValidation();

	String getVerify();

	void setVerify(String verify);

	void hideInformationPanels();

	public String getAction();
	
	void preparePasswordChange();
	
	String edit();
	
	void save();

	void changePassword();

	void dismiss();

	void cancel();

	void remove();
	
}
