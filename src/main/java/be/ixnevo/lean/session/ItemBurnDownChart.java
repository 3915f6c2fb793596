/*
 * Local chart contract for one item, chosen by itemId, extending BurnDownChart with sizes derived
 * from a given minimum and a velocity computed from a given milliseconds-per-day value.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;

import javax.ejb.Local;

@Local
public interface ItemBurnDownChart extends BurnDownChart {

	/**
	 * Returns the chart width, given a minimum width.
	 * @return The chart envisaged width.
	 */
	public int getWidth(long minWidth);

	public int getHeight(long minHeight);

	/**
	 * Calculates and returns the velocity between the first
	 * and maximum burned hours
	 * 
	 * @return calculated velocity
	 */
	public double getCalculatedVelocity(long millisPerDay);

	public String getCalculatedVelocityString(long millisPerDay);

	public Item getItem();
	
	public Long getItemId();

	public void setItemId(Long itemId);

}
