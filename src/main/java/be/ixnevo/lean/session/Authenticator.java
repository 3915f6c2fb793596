/*
 * Local contract for checking login credentials and reloading the logged-in person.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface Authenticator {

    public boolean authenticate();

    public void updateCurrentUser();
}
