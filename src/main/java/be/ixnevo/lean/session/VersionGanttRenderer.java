/*
 * Local view of the version Gantt chart; width and height take a version id, so a page selects the
 * version while asking for the size.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Version;

import javax.ejb.Local;

@Local
public interface VersionGanttRenderer extends GanttRenderer {
	int getWidth(long versionId);
	int getHeight(long versionId);

	Version getVersion();

	Long getVersionId();
	void setVersionId(Long versionId);
}
