/*
 * Stateless component named "leanpm" that answers with fixed values: version "1.0" and a false
 * public-online flag.
 */
package be.ixnevo.lean.session;

import javax.ejb.Stateless;

import org.jboss.seam.annotations.Name;

@Stateless
@Name("leanpm")
public class LeanPMImpl implements LeanPM {

	public LeanPMImpl() {
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public boolean isPublicOnlineVersion() {
		return false;
	}

}
