/*
 * Local contract for the registration conversation: outcome-returning start and cancel, register
 * and password reset, email-based completion, and access to the person being registered and the
 * password confirmation.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;

import javax.ejb.Local;
import javax.faces.event.ActionEvent;

@Local
public interface Register {

	public abstract void init();

	public abstract String start();

	public abstract String cancel();

	public abstract void register();

	public abstract String getVerify();

	public abstract void resetPassword();

	public abstract void setVerify(String verify);

	public abstract void completeBasedOnEmail(ActionEvent ae);

	public abstract boolean isRegistered();

	public abstract void destroy();

	public abstract Person getPerson();

	public abstract void setPerson(Person person);

}
