/*
 * Draws a Gantt chart for one item by feeding GanttRendererImpl the item's latest state, a title
 * and a velocity. The item id drives the cache: a new id clears the cached velocity and resets the
 * model, so both are built again. The velocity takes its start, end and effort totals from three
 * named queries and is cached for its caption until the id changes or the model is reset; the
 * chart's model always works it out anew.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.utils.VelocityDetails;
import be.ixnevo.lean.vo.EventVO;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Stateful
@Name("itemGantt")
public class ItemGanttRendererImpl extends GanttRendererImpl implements ItemGanttRenderer {

	private Long itemId;

	/**
	 * Cached result; it is null until the first getCalculatedVelocity call and again after
	 * setItemId changes the id or the model is reset.
	 */
	private VelocityDetails calculatedVelocity;

	@In private EntityManager em;

	@In(create=true)private Utilities utilities;

	@In(create = true)
	private Factories factories;

	@In(create=true)private Map<String, String> messages;

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		// A null id or the same id is ignored, so repeated getWidth and getHeight calls for one
		// item keep the cache and the model.
		if (itemId != null && !itemId.equals(this.itemId)) {
			this.itemId = itemId;
			calculatedVelocity = null;
			resetModel();
		}
	}

	public Item getItem() {
		// itemId must be set first; JPA rejects a null primary key in find.
		return em.find(Item.class, itemId);
	}

	public VelocityDetails getCalculatedVelocity() {
		if (calculatedVelocity == null) {
			Date itemStart;
			String itemStartCaption;
			Date itemEnd;
			String itemEndCaption;
			// Calculate missing values
			Item item = getItem();
			@SuppressWarnings("unchecked")
			List<Timestamp> timestamps = em.createNamedQuery("Item.findStart")
					.setParameter("itemId", item.getId())
					.getResultList();
			// Without a creation timestamp (no row, or a null first row) the result is an empty
			// VelocityDetails, and the other two queries are skipped.
			if (!timestamps.isEmpty() && timestamps.get(0) != null) {
				itemStart = timestamps.get(0);
				itemStartCaption = "item_creation";
				@SuppressWarnings("unchecked")
				List<Timestamp> finalTimestamps = em.createNamedQuery("Item.findFirstFinal")
					.setParameter("itemId", item.getId())
					.getResultList();
				// The end is the first time the item reached a final state; otherwise it is the
				// current time, so an unfinished item is measured up to now.
				if (!finalTimestamps.isEmpty() && finalTimestamps.get(0) != null) {
					itemEnd = finalTimestamps.get(0);
					itemEndCaption = "item_in_final_state";
				} else {
					itemEnd = new Date();
					itemEndCaption = "global_now";
				}
				@SuppressWarnings("unchecked")
				List<Object[]> results = em.createNamedQuery("Item.findETCDifferences")
					.setParameter("itemId", item.getId())
					.getResultList();
				double totalMax = 0;
				double totalCurrent = 0;
				// Each row gives a max and a current value, which are summed; rows (8,5) and (4,4)
				// give totalMax 12 and totalCurrent 9.
				for (Object[] row : results) {
					Double max = (Double)row[0];
					Double current = (Double)row[1];
					totalMax += max;
					totalCurrent += current;
				}
				calculatedVelocity = new VelocityDetails(itemStart, itemStartCaption,
						itemEnd, itemEndCaption, totalMax, totalCurrent);
			} else {
				calculatedVelocity = new VelocityDetails();
			}
		}
		return calculatedVelocity;
	}

	@Override
	protected void resetModel() {
		calculatedVelocity = null;
		super.resetModel();
	}

	public String getCalculatedVelocityString() {
		return getCalculatedVelocity().getVelocityString();
	}

	@Override
	protected double getVelocity() {
		// The chart is built from the velocity as it is now, not the one cached by an earlier page
		calculatedVelocity = null;
		return getCalculatedVelocity().getVelocity();
	}

	@Override
	protected List<ItemState> getInitialItemStates() {
		LinkedList<ItemState> list = new LinkedList<ItemState>();
		// The chart starts from one state only, the item's latest.
		list.add(utilities.getLastState(getItem()));
		return list;
	}

	@Override
	protected String _getTitle() {
		ItemState is = utilities.getLastState(getItem());
		// For short name "X1" and name "Login" the title is the "gantt_title" message followed by
		// " [X1] Login".
		return messages.get("gantt_title") + " [" + is.getShortName() + "] " + is.getName();
	}

	public int getWidth(long itemId) {
		// Selects the item before asking for the size, so a new id rebuilds the model for that
		// item.
		setItemId(itemId);
		return getWidth();
	}

	public int getHeight(long itemId) {
		setItemId(itemId);
		return getHeight();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<EventVO> getEvents() {
		// The item chart draws no events.
		return Collections.EMPTY_LIST;
	}
}
