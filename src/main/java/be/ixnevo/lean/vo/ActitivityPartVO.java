/*
 * Holds one time span of an activity: its start and end dates, a display color, a state string and
 * a transparency flag. Start, color and state are fixed at construction, while the end date and
 * the transparency can be changed afterwards, so a span can be stretched or shortened in place.
 */
package be.ixnevo.lean.vo;

import java.util.Date;

public class ActitivityPartVO {

    private Date    start;

    private Date    end;

    private String  color;

    private String  state;

    private boolean transparent;

    public ActitivityPartVO(Date start, Date end, String color, String state, boolean transparent) {
        this.start = start;
        this.end = end;
        this.color = color;
        this.state = state;
        this.transparent = transparent;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getColor() {
        return color;
    }

    public String getState() {
        return state;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

}
