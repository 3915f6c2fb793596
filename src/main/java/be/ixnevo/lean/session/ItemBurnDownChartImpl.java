/*
 * Feeds the inherited burn-down chart with data for a single item: the overridden hooks supply the
 * item's start date, end date, state at a given date and weekly activity reports, while the
 * baseline and the events stay empty. Every public method that takes an item id goes through
 * setItemId first, so switching items resets the cached chart data before height, width or
 * velocity is computed. The item is looked up through the EntityManager on each call rather than
 * held in a field.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.utils.TextUtilities;
import be.ixnevo.lean.vo.EventVO;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * BurnDownChart which burns down the hours left for 1 item
 * 
 */
@Name("itemBurnDownChart")
@Scope(ScopeType.CONVERSATION)
@Stateful
public class ItemBurnDownChartImpl extends BurnDownChartImpl implements ItemBurnDownChart {


	@In
	private EntityManager em;

	private Long itemId;
	
	@In(create = true)
	private Utilities utilities;
	
	
	@Override
	public Long getItemId() {
		return itemId;
	}
	
	@Override
	public void setItemId(Long itemId) {
		// Chart data is reset only when an id was already set and the new one differs; the first
		// assignment and repeated calls with the same id keep the cached data.
		if (this.itemId != null) {
			if (!this.itemId.equals(itemId)) {
				this.itemId = itemId;
				resetChartData();
			}
		} else {
			this.itemId = itemId;
		}
	}
	
	@Override
	public Item getItem() {
		return em.find(Item.class, this.itemId);
	}
	
	@Override
	public int getHeight(long itemId) {
		setItemId(itemId);
		return getHeight();
	}
	
	@Override
	public double getCalculatedVelocity(long itemId) {
		setItemId(itemId);
		return getCalculatedVelocity();
	}
	
	@Override
	public String getCalculatedVelocityString(long itemId) {
		double velocity = getCalculatedVelocity(itemId);
		// The sign is flipped and the value is scaled by 3,600,000 milliseconds per hour, so a
		// velocity of -2.5 becomes 9,000,000 ms before it is formatted.
		long millisPerWeek = Math.round(-velocity * GlobalUtilities.HOUR);
		return new TextUtilities().getTimeStringInHours(millisPerWeek);
	}
	

	
	
	@SuppressWarnings("unchecked")
	@Override
	protected Date getStartDate() {
		List<Date> results = em.createNamedQuery("Item.findStart")
		.setParameter("itemId", this.itemId)
		.getResultList();
		// No start row yields null; otherwise only the first row is used.
		if (results.isEmpty()) {
			return null;
		}
		return results.get(0); 
	}
	
	
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected Date getLatestDate() {
		Item item  = getItem();
		ItemState is = utilities.getLastState(item);
		// While the latest state still has time left, the chart runs up to now; otherwise the end
		// is the date in the second column of the query's first row.
		if (is.getEtc() > 0.0) {
		 return new Date();
		}
		List<Object[]> results = em.createNamedQuery("Item.findLatestFirstZeroETC")
		.setParameter("itemId", this.itemId)
		.getResultList();
		// An item whose ETC was never above zero has no such row: its chart ends at its latest state.
		return results.isEmpty() ? is.getTimestamp() : (Date) results.get(0)[1];
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List<ItemState> getItemStates(Date date) {
		// Holds at most one entry, the item's state at that date, and is empty when there is none.
		List<ItemState> list = new LinkedList<ItemState>();
		ItemState is = utilities.getItemState(getItem(), date);
		if (is != null) {
			list.add(is);
		}
		return list;
	}
	
	@Override
	public int getWidth(long itemId) {
		setItemId(itemId);
		return getWidth();
	}
	
	@Override
	protected Date getBaseline() {
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List<EventVO> getEvents() {
		return Collections.EMPTY_LIST;
	}

	
	@SuppressWarnings("unchecked")
	@Override
	protected List<ItemActivityReport> getItemActivityReports(int startYear, int startYearWeekNumber, int endYear, int endYearWeekNumber) {
		// The year and week bounds come from the base chart; only reports of the current item are
		// asked for.
		return em
				.createNamedQuery("ItemActivityReport.findByItemAndWeeks")
				.setParameter("itemId", getItemId())
				.setParameter("startYear", startYear)
				.setParameter("startWeekNumber", startYearWeekNumber)
				.setParameter("endYear", endYear)
				.setParameter("endWeekNumber", endYearWeekNumber)
				.getResultList();
	}
	
}
