/*
 * Declares a burn-down chart for a single version: each size and velocity getter takes the version
 * id, selects that version, and then answers for it.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Version;

import javax.ejb.Local;

/**
 * For 1 specific version which is passed to the getters
 * 
 */
@Local
public interface VersionBurnDownChart extends BurnDownChart {

	public int getWidth(long versionId);

	public int getHeight(long versionId);

	public double getCalculatedVelocity(long versionId);

	public String getCalculatedVelocityString(long versionId);

	public Version getVersion();

	public Long getVersionId();

	public void setVersionId(Long versionId);

	/**
	 * Called to reset the chart after its version has changed.
	 */
	public void updatedVersion();

}
