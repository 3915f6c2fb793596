/*
 * Local contract exposing the application's version string and a public-online-version flag.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface LeanPM {

	String getVersion();

	boolean isPublicOnlineVersion();

}
