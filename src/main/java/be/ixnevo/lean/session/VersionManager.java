/*
 * Manager for Version entities with a quick creation path that needs only a name.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Version;

public interface VersionManager extends Manager<Version> {

	String getNewVersionName();

	void setNewVersionName(String newVersionName);
	
	void createVersion();

}
