/*
 * Local chart contract for one item, chosen by itemId, extending BurnDownChart with sizes and a
 * velocity for the item of a given id.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;

import javax.ejb.Local;

@Local
public interface ItemBurnDownChart extends BurnDownChart {

	/**
	 * Returns the chart width of the item with the given id.
	 * @return The chart envisaged width.
	 */
	public int getWidth(long itemId);

	public int getHeight(long itemId);

	/**
	 * Calculates and returns the velocity between the first
	 * and maximum burned hours
	 * 
	 * @return calculated velocity
	 */
	public double getCalculatedVelocity(long itemId);

	public String getCalculatedVelocityString(long itemId);

	public Item getItem();
	
	public Long getItemId();

	public void setItemId(Long itemId);

}
