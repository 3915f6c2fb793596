/*
 * Links two Gantt activities as a dependency and carries an id, a url, a comment and an integer
 * type that this class does not interpret. The endpoints and the url can be reassigned, while the
 * id, comment and type are fixed by the constructor. Creating a dependency does not register it
 * with either activity; the add methods on GanttActivityVO must be called separately.
 */
package be.ixnevo.lean.vo;

public class GanttDependancyVO {

    private long            id;

    private GanttActivityVO fromActivity;

    private GanttActivityVO toActivity;

    private String          url;

    private String          comment;

    private int             type;

    public GanttDependancyVO(long id, GanttActivityVO fromActivity, GanttActivityVO toActivity, String url, String comment, int type) {
        this.id = id;
        this.fromActivity = fromActivity;
        this.toActivity = toActivity;
        this.url = url;
        this.comment = comment;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public GanttActivityVO getFromActivity() {
        return fromActivity;
    }

    public void setFromActivity(GanttActivityVO fromActivity) {
        this.fromActivity = fromActivity;
    }

    public GanttActivityVO getToActivity() {
        return toActivity;
    }

    public void setToActivity(GanttActivityVO toActivity) {
        this.toActivity = toActivity;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getComment() {
        return comment;
    }

    public int getType() {
        return type;
    }

}
