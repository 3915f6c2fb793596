/*
 * Declares the actions of an editor for one current Version: getting and setting it, editing,
 * saving, cancelling and removing it, and computing velocity, the needed hours per work day and
 * release notes.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.utils.VelocityDetails;

import java.util.Date;

public interface VersionDetailsManager {

	public Date getDefaultTime();

	public String getAction();

	public Version getCurrent();

	public void setCurrent(Version current);

	public String edit();

	public void save();

	public void cancel();

	public void remove();

	public void resetCalculatedVelocity();

	public VelocityDetails getCalculatedVelocity();

	public String getNecessaryHoursPerWorkDay();

	public void generateReleaseNotes();

}
