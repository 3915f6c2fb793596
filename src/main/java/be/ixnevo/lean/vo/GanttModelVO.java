/*
 * Top-level container for a Gantt chart: a title, a flat list of activities and a list of activity
 * groups. Only the title is set by the constructor, so both lists stay null until their setters
 * are called.
 */
package be.ixnevo.lean.vo;

import java.util.List;

public class GanttModelVO {

    private String                  title;

    private List<GanttActivityVO>  activities;

    private List<GanttActivityGroupVO> groups;

    public GanttModelVO(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<GanttActivityVO> getActivities() {
        return activities;
    }

    public void setActivities(List<GanttActivityVO> activities) {
        this.activities = activities;
    }

    public List<GanttActivityGroupVO> getGroups() {
        return groups;
    }

    public void setGroups(List<GanttActivityGroupVO> groups) {
        this.groups = groups;
    }

}
