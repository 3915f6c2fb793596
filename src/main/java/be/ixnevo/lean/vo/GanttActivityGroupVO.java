/*
 * Wraps a list of Gantt activities as one group; the list is stored and returned as given, without
 * copying.
 */
package be.ixnevo.lean.vo;

import java.util.List;

public class GanttActivityGroupVO {

    private List<GanttActivityVO> activities;

    public List<GanttActivityVO> getActivities() {
        return activities;
    }

    public void setActivities(List<GanttActivityVO> activities) {
        this.activities = activities;
    }

}
