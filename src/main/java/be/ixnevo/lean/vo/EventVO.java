/*
 * A dated event drawn on the charts as a labelled vertical line, such as a version's release date.
 */
package be.ixnevo.lean.vo;

import java.io.Serializable;
import java.util.Date;

public class EventVO implements Serializable {

	private Date date;
	private String text;

	public EventVO(Date date, String text) {
		this.date = date;
		this.text = text;
	}

	public Date getDate() {
		return date;
	}

	public String getText() {
		return text;
	}
}
