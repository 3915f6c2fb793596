/*
 * Models one activity in a Gantt chart as an ordered list of time parts plus dependency links in
 * both directions. The activity's start and end come from its first and last part, and
 * getSLAPartStartAfter picks the part that begins at or after a given date. The dependency lists
 * are created lazily on the first add, and their getters return an empty list until then.
 * setSLAParts must be called before any date lookup, because those methods read the parts list
 * directly.
 */
package be.ixnevo.lean.vo;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GanttActivityVO {

    private long                id;

    private String              name;

    private String              longName;

    private String              url;

    /**
     * The date methods treat this list as ordered by time: the first part supplies the activity
     * start and the last part supplies the end.
     */
    private List<ActitivityPartVO> parts;

    private boolean             selected;

    private boolean             unresolved;

    private List<GanttDependancyVO> waitingForDependancies;

    private List<GanttDependancyVO> necessaryForDependancies;

    public GanttActivityVO(long id, String name, boolean unresolved) {
        this.id = id;
        this.name = name;
        this.unresolved = unresolved;
        waitingForDependancies = null;
        necessaryForDependancies = null;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSelected() {
        return selected;
    }

    public List<ActitivityPartVO> getSLAParts() {
        return parts;
    }

    public Date getSLAStart() {
        if (parts.isEmpty()) {
            return null;
        }
        ActitivityPartVO firstPart = parts.get(0);
        return firstPart.getStart();
    }

    /**
     * Scans the parts in order and returns the start of the first part that begins at or after d.
     * If d is later than every start, it returns the last part's start. Example: with starts 1, 5
     * and 9, d = 6 gives 9, d = 5 gives 5, and d = 10 gives 9. d must not be null.
     */
    public Date getSLAPartStartAfter(Date d) {
        if (parts.isEmpty()) {
            return null;
        }
        Iterator<ActitivityPartVO> it = parts.iterator();
        while (it.hasNext()) {
            ActitivityPartVO part = it.next();
            if (!d.after(part.getStart())) {
                return part.getStart();
            } else {
                if (!it.hasNext()) {
                    return part.getStart(); // date lies after every part: fall back to the last one
                }
            }
        }
        return null;
    }

    public Date getEnd() {
        if (parts.isEmpty()) {
            return null;
        }
        ActitivityPartVO lastPart = parts.get(parts.size() - 1);
        return lastPart.getEnd();
    }

    /**
     * Returns an immutable empty list while nothing has been added, so callers must use
     * addWaitingForDependancy rather than adding to the returned list.
     */
    public List<GanttDependancyVO> getWaitingForDependancies() {
        if (waitingForDependancies == null) {
            return Collections.emptyList();
        }
        return waitingForDependancies;
    }

    /**
     * Creates the list on the first call. Duplicates are not checked, so adding the same
     * dependency twice stores it twice.
     */
    public void addWaitingForDependancy(GanttDependancyVO dep) {
        if (waitingForDependancies == null) {
            waitingForDependancies = new LinkedList<GanttDependancyVO>();
        }
        waitingForDependancies.add(dep);
    }

    public List<GanttDependancyVO> getNecessaryForDependancies() {
        if (necessaryForDependancies == null) {
            return Collections.emptyList();
        }
        return necessaryForDependancies;
    }

    public void addNecessaryForDependancy(GanttDependancyVO dep) {
        if (necessaryForDependancies == null) {
            necessaryForDependancies = new LinkedList<GanttDependancyVO>();
        }
        necessaryForDependancies.add(dep);
    }

    public void setSLAParts(List<ActitivityPartVO> parts) {
        this.parts = parts;
    }

    public boolean isUnresolved() {
        return unresolved;
    }

}
