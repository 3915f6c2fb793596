/*
 * Supplies project-wide burn-down data to BurnDownChartImpl by running named queries filtered by
 * the id of the project injected from the context. Unlike the product chart it keeps no selection
 * of its own, so nothing here ever calls resetChartData. No baseline or events are offered.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Project;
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

@Stateful
@Name("projectBurnDownChart")
@Scope(ScopeType.CONVERSATION)
public class ProjectBurnDownChartImpl extends BurnDownChartImpl implements
		ProjectBurnDownChart {

	@In
	private EntityManager em;

	@In
	private Project project;

	public String getCalculatedVelocityString() {
		final double velocity = getCalculatedVelocity();
		// The negated velocity in hours is scaled to milliseconds: a velocity of -4 gives
		// 14,400,000 ms for the formatter.
		final long millisPerWeek = Math.round(-velocity * GlobalUtilities.HOUR);
		return new TextUtilities().getTimeStringInHours(millisPerWeek);
	}

	@Override
	protected Date getStartDate() {
		final List results = em.createNamedQuery("Project.findStart")
				.setParameter("projectId", project.getId()).getResultList();
		// With no rows there is no start date, and null is returned.
		if (results.isEmpty()) {
			return null;
		}
		return (Date) results.get(0);
	}
	
	@Override
	protected Date getLatestDate() {
		List results = em.createNamedQuery("Project.findLatestAboveZeroETC")
				.setParameter("projectId", project.getId()).getResultList();
		// With no item above zero ETC there is no end date at all.
		if (results.isEmpty()) {
			return null;
		}
		Date latestActiveItem = (Date) results.get(0);
		results = em.createNamedQuery("Project.findLatestFirstZeroETC")
				.setParameter("projectId", project.getId()).getResultList();
		if (!results.isEmpty()) {
			Date latestFinishedItem = null;
			for (final Object result : results) {
				final Object[] row = (Object[]) result;
				// Column 1 of each row is a Timestamp, and the newest one replaces the active date
				// only when it is later.
				final Timestamp finishTime = (Timestamp) row[1];
				if ((latestFinishedItem == null) || latestFinishedItem.before(finishTime)) {
					latestFinishedItem = finishTime;
				}
			}
			if ((latestFinishedItem != null) && latestActiveItem.before(latestFinishedItem)) {
				latestActiveItem = latestFinishedItem;
			}
		}
		results = em.createNamedQuery("Project.countItemsWithNonZeroETC")
				.setParameter("projectId", project.getId()).getResultList();
		if (results.isEmpty()) {
			return latestActiveItem;
		}
		// While any item still has non-zero ETC, the chart extends to the current time instead of
		// the last recorded change.
		if (((Long) results.get(0)).longValue() > 0) {
			return new Date();
		}
		return latestActiveItem;
	}

	@Override
	protected List<ItemState> getItemStates(Date date) {
		return em.createNamedQuery("ItemState.findNonRecurrentByProjectAndByDate")
				.setParameter("projectId", project.getId())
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
		// The two year and week pairs are passed to the named query unchanged.
		return em.createNamedQuery("ItemActivityReport.findByProjectAndWeeks")
				.setParameter("projectId", project.getId())
				.setParameter("startYear", startYear)
				.setParameter("startWeekNumber", startYearWeekNumber)
				.setParameter("endYear", endYear)
				.setParameter("endWeekNumber", endYearWeekNumber)
				.getResultList();
	}
	
}
