/*
 * One level of the item table's sort: the label of the sorted column and its direction
 * ("ASCENDING", "DESCENDING" or "UNSORTED").
 */
package be.ixnevo.lean.vo;

import java.io.Serializable;

public class SortOption implements Serializable {

	private String label;
	private String direction;

	public SortOption(String label, String direction) {
		this.label = label;
		this.direction = direction;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
}
