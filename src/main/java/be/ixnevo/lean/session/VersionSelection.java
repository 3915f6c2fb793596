/*
 * Holds the id of the selected version, which other beans such as the details manager read.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface VersionSelection {

    public abstract void remove();

    public abstract Long getVersionId();

    public abstract void setVersionId(Long versionId);
}
