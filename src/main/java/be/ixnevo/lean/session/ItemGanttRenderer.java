/*
 * Local contract for a Gantt chart of a single item. It adds item-id binding, velocity figures,
 * and width and height lookups that select the item first.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.utils.VelocityDetails;

import javax.ejb.Local;

@Local
public interface ItemGanttRenderer extends GanttRenderer {

	public int getWidth(long itemId);

	public int getHeight(long itemId);

	public Item getItem();

	public VelocityDetails getCalculatedVelocity();

	public String getCalculatedVelocityString();

	public Long getItemId();

	public void setItemId(Long itemId);

}
