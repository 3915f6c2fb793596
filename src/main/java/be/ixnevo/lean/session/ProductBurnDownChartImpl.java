/*
 * Supplies product-specific data to the burn-down chart in BurnDownChartImpl, which does the
 * drawing and caching. Each overridden hook runs a named query filtered by the id of the product
 * stored through setProductId. That id is the only state kept here, and changing it to a different
 * value calls resetChartData so data built for the previous product is dropped. An id of an
 * existing product must be set before any hook runs, because every hook goes through getProduct().
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.utils.TextUtilities;
import be.ixnevo.lean.vo.EventVO;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * @see ProductBurnDownChart
 */
@Stateful
@Name("productBurnDownChart")
@Scope(ScopeType.CONVERSATION)
public class ProductBurnDownChartImpl extends BurnDownChartImpl implements
		ProductBurnDownChart {

	@In
	private EntityManager em;

	private Long productId;

	public Long getProductId() {
		return productId;
	}

	/**
	 * Chart data is reset only when an id already set is replaced by a different value, including
	 * null. A first assignment from null, or the same id again, keeps the existing chart data.
	 */
	public void setProductId(final Long productId) {
		if (this.productId != null) {
			if (!this.productId.equals(productId)) {
				this.productId = productId;
				resetChartData();
			}
		} else {
			this.productId = productId;
		}
	}

	public Product getProduct() {
		// The product is looked up again on every call, and em.find returns null for an unknown
		// id, which makes the callers' getId() fail.
		return em.find(Product.class, productId);
	}

	public int getWidth(final long productId) {
		// Setting the product first lets a view ask for a size with the id inline; an unchanged id
		// leaves the chart data alone.
		setProductId(productId);
		return getWidth();
	}

	public int getHeight(final long productId) {
		setProductId(productId);
		return getHeight();
	}

	public String getCalculatedVelocityString() {
		final double velocity = getCalculatedVelocity();
		// The velocity is negated and scaled from hours to milliseconds: -2.5 gives 2.5 *
		// 3,600,000 = 9,000,000 ms, which the formatter renders as hours.
		final long millisPerWeek = Math.round(-velocity * GlobalUtilities.HOUR);
		return new TextUtilities().getTimeStringInHours(millisPerWeek);
	}

	@Override
	protected Date getStartDate() {
		final List results = em.createNamedQuery("Product.findStart")
				.setParameter("productId", getProduct().getId()).getResultList();
		if (results.isEmpty()) {
			return null;
		}
		return (Date) results.get(0);
	}

	@Override
	protected Date getLatestDate() {
		// With no item above zero ETC there is no end date, and null is returned.
		List results = em.createNamedQuery("Product.findLatestAboveZeroETC")
				.setParameter("productId", getProduct().getId()).getResultList();
		if (results.isEmpty()) {
			return null;
		}
		Date latestActiveItem = (Date) results.get(0);
		results = em.createNamedQuery("Product.findLatestFirstZeroETC")
				.setParameter("productId", getProduct().getId()).getResultList();
		if (!results.isEmpty()) {
			Date latestFinishedItem = null;
			for (final Object result : results) {
				final Object[] row = (Object[]) result;
				// Column 1 of each row holds a Timestamp, and the newest one replaces the active
				// date when it is later.
				final Timestamp finishTime = (Timestamp) row[1];
				if ((latestFinishedItem == null) || latestFinishedItem.before(finishTime)) {
					latestFinishedItem = finishTime;
				}
			}
			if ((latestFinishedItem != null) && latestActiveItem.before(latestFinishedItem)) {
				latestActiveItem = latestFinishedItem;
			}
		}
		results = em.createNamedQuery("Product.countItemsWithNonZeroETC")
				.setParameter("productId", getProduct().getId()).getResultList();
		if (results.isEmpty()) {
			return latestActiveItem;
		}
		// While any item still has non-zero ETC, the chart runs up to the current time instead of
		// the last recorded change.
		if (((Long) results.get(0)).longValue() > 0) {
			return new Date();
		}
		return latestActiveItem;
	}

	@Override
	protected List<ItemState> getItemStates(Date date) {
		return em.createNamedQuery("ItemState.findNonRecurrentByProductAndByDate")
				.setParameter("productId", getProduct().getId())
				.setParameter("date", date)
				.getResultList();
	}

	@Override
	protected Date getBaseline() {
		return null;
	}

	@Override
	protected List<EventVO> getEvents() {
		return Collections.EMPTY_LIST;
	}

	@Override
	protected List<ItemActivityReport> getItemActivityReports(int startYear,
			int startYearWeekNumber, int endYear, int endYearWeekNumber) {
		return em.createNamedQuery("ItemActivityReport.findByProductAndWeeks")
				.setParameter("productId", getProduct().getId())
				.setParameter("startYear", startYear)
				.setParameter("startWeekNumber", startYearWeekNumber)
				.setParameter("endYear", endYear)
				.setParameter("endWeekNumber", endYearWeekNumber)
				.getResultList();
	}
	
}
