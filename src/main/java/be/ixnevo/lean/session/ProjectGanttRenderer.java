/*
 * Local EJB view of the project Gantt renderer; adds nothing to GanttRenderer.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface ProjectGanttRenderer extends GanttRenderer {
}
