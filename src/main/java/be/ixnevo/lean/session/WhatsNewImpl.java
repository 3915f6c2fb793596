/*
 * Builds the recent-activity lists with named queries limited to the current project and a start
 * date seven days back. Each method is a Seam factory, so its result is bound to the named context
 * variable when that variable is first referenced. The state-change query returns pairs, which are
 * wrapped in ItemStateAndPrevious.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.utils.date.ISOCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Stateless
@Name("whatsNew")
public class WhatsNewImpl implements WhatsNew {

	/**
	 * Pairs an item state with the state it replaced, as one query row returns them.
	 */
	public static class ItemStateAndPrevious {

		private ItemState itemState;
		private ItemState previousItemState;

		public ItemStateAndPrevious(final ItemState itemState, final ItemState previousItemState) {
			this.itemState = itemState;
			this.previousItemState = previousItemState;
		}

		public ItemState getItemState() {
			return itemState;
		}

		public ItemState getPreviousItemState() {
			return previousItemState;
		}

	}

	@In
	private Person person;
	@In
	private Project project;

	@In
	EntityManager em;

	/**
	 * Seven calendar days before now, keeping the time of day, with weekends counted.
	 */
	private Date getAWeekAgo() {
		final Calendar cal = new ISOCalendar();
		cal.setTime(new Date());
		cal.add(Calendar.DAY_OF_MONTH, -7);
		return cal.getTime();
	}

	@Factory("recentlyReleasedVersions")
	@Override
	@SuppressWarnings("unchecked")
	public List<Version> getRecentlyReleasedVersions() {
		return em.createNamedQuery("Version.findRecentlyReleasedByProject").setParameter("projectId", project.getId())
				.setParameter("startDate", getAWeekAgo()).getResultList();
	}

	@Factory("recentlyDeliveredItems")
	@Override
	@SuppressWarnings("unchecked")
	public List<ItemState> getRecentlyDeliveredItems() {
		return em.createNamedQuery("ItemState.findRecentlyDeliveredByProject").setParameter("projectId", project.getId())
				.setParameter("startDate", getAWeekAgo()).getResultList();
	}

	@Factory("recentlyChangedStateItems")
	@SuppressWarnings("unchecked")
	public List<ItemStateAndPrevious> getRecentlyChangedStateItems() {
		// Each row holds the new state at index 0 and the previous state at index 1, and the row
		// order is kept.
		final List<Object[]> results = em.createNamedQuery("ItemState.findRecentlyChangedStateByProject")
				.setParameter("projectId", project.getId()).setParameter("startDate", getAWeekAgo()).getResultList();
		final List<ItemStateAndPrevious> list = new LinkedList<ItemStateAndPrevious>();
		for (final Object[] objects : results) {
			list.add(new ItemStateAndPrevious((ItemState) objects[0], (ItemState) objects[1]));
		}
		return list;
	}

	@Factory("recentlyChangedClientRequests")
	@Override
	@SuppressWarnings("unchecked")
	public List<ClientRequestState> getRecentlyChangedClientRequests() {
		return em.createNamedQuery("ClientRequestState.findRecentlyChangedByProject").setParameter("projectId", project.getId())
				.setParameter("startDate", getAWeekAgo()).getResultList();
	}

}
