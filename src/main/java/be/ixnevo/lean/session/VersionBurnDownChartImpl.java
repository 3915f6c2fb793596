/*
 * Supplies the data for one version's burn-down chart by filling the hooks of BurnDownChartImpl
 * with version-specific queries. It lives in a Seam conversation and keeps only the selected
 * version id. Each public getter that takes an id first selects that version and then hands off to
 * the inherited calculation. Switching to another version, or receiving a VersionChanged event,
 * calls resetChartData so the next read reflects the current version. Every query is bound to
 * versionId, so the hooks need an id to be set first.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.utils.TextUtilities;
import be.ixnevo.lean.vo.EventVO;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("versionBurnDownChart")
@Scope(ScopeType.CONVERSATION)
public class VersionBurnDownChartImpl extends BurnDownChartImpl implements VersionBurnDownChart {

	@In
	private EntityManager em;

	/**
	 * The selected version; null until setVersionId or a getter that takes an id supplies one.
	 */
	private Long versionId;

	@In(create = true)
	private Utilities utilities;

	public Long getVersionId() {
		return versionId;
	}

	public void setVersionId(Long versionId) {
		// The first id is stored without a reset, the same id again changes nothing, and a
		// different id, null included, replaces it and resets the chart data.
		if (this.versionId != null) {
			if (!this.versionId.equals(versionId)) {
				this.versionId = versionId;
				resetChartData();
			}
		} else {
			this.versionId = versionId;
		}
	}

	public Version getVersion() {
		// Returns null when no version has this id.
		return em.find(Version.class, versionId);
	}

	public int getHeight(long versionId) {
		setVersionId(versionId);
		return getHeight();
	}

	public double getCalculatedVelocity(long versionId) {
		setVersionId(versionId);
		return getCalculatedVelocity();
	}
	
	public String getCalculatedVelocityString(long versionId){
		double velocity = getCalculatedVelocity(versionId);
		// Negates the velocity and converts hours to milliseconds: a velocity of -2.5 gives
		// 9,000,000 ms, which TextUtilities then formats as hours.
		long millisPerWeek = Math.round(-velocity * GlobalUtilities.HOUR);
		return new TextUtilities().getTimeStringInHours(millisPerWeek);
	}

	@Override
	protected Date getStartDate() {
		// estimated calculation of the start date of items
		Version version = em.find(Version.class, versionId);
		// The baseline is used as the start when it is set and either there is no release date or
		// the baseline comes before the release. Otherwise the first row of Version.findStart is
		// used, or null when there is none.
		if (version.getBaseline() != null && (version.getReleaseDate() == null || version.getBaseline().before(version.getReleaseDate()))) {
			return version.getBaseline();
		}
		@SuppressWarnings("unchecked")
		List results = em.createNamedQuery("Version.findStart").setParameter("versionId", versionId).getResultList();
		if (results.isEmpty()) {
			return null;
		} else {
			return (Date) results.get(0);
		}
	}

	@Override
	protected Date getLatestDate() {
		@SuppressWarnings("unchecked")
		List results = em.createNamedQuery("Version.findLatestAboveZeroETC").setParameter("versionId", versionId).getResultList();
		if (results.isEmpty()) {
			// With no row from the first query there is no latest date at all, and the later
			// queries are skipped.
			return null;
		}
		Date latestActiveItem = (Date) results.get(0);
		// a later time at which items first reached an ETC of zero moves the latest date forward
		results = em.createNamedQuery("Version.findLatestFirstZeroETC").setParameter("versionId", versionId).getResultList();
		if (!results.isEmpty()) {
			Date latestFinishedItem = null;
			for (Object result: results){
				// Only the second column, a Timestamp, is read from each row, and the latest one
				// is kept.
				Object[] row = (Object[])result;
				Timestamp finishTime = (Timestamp)row[1];  
				if (latestFinishedItem == null || latestFinishedItem.before(finishTime)){
					latestFinishedItem = finishTime;
				}
			}
			if (latestFinishedItem != null && latestActiveItem.before(latestFinishedItem)) {
				latestActiveItem = latestFinishedItem;
			}
		}
		results = em.createNamedQuery("Version.countItemsWithNonZeroETC").setParameter("versionId", versionId).getResultList();
		if (results.isEmpty()) {
			return latestActiveItem;
		} else {
			// While any item still has a non-zero ETC, the chart runs up to the present moment
			// rather than stopping at the last recorded change.
			if (((Long)results.get(0)) > 0) {
				return new Date();
			} else {
				return latestActiveItem;
			}
		}
	}

	@Override
	protected List<ItemState> getItemStates(Date date) {
		return em.createNamedQuery("ItemState.findByVersionAndByDate").setParameter("versionId", versionId).setParameter("date", date).getResultList();
	}

	@Override
	protected List<ItemActivityReport> getItemActivityReports(int startYear, int startYearWeekNumber, int endYear, int endYearWeekNumber) {
		return em.createNamedQuery("ItemActivityReport.findByVersionAndWeeks").setParameter("versionId", versionId).setParameter("startYear", startYear)
				.setParameter("startWeekNumber", startYearWeekNumber).setParameter("endYear", endYear).setParameter("endWeekNumber", endYearWeekNumber).getResultList();
	}

	public int getWidth(long versionId) {
		setVersionId(versionId);
		return getWidth();
	}

	@Override
	protected Date getBaseline() {
		// Needs versionId to point at an existing version, since getVersion may return null.
		return getVersion().getBaseline();
	}

	@Override
	protected List<EventVO> getEvents() {
		Version version = getVersion();
		return utilities.getVersionEvents(version);
	}

	/**
	 * With create = false, Seam does not create this component just to deliver the event; only an
	 * instance that already exists resets its data.
	 */
	@Observer(value = "VersionChanged", create = false)
	public void updatedVersion() {
		resetChartData();
	}
}
