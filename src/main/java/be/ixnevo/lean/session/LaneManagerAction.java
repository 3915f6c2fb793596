/*
 * Manages lanes of a methodology within one conversation. New lanes are appended after the highest
 * order number, and the selected lane can swap its order with the lane just above or below it.
 * Order lookups use the methodology returned by factories, while create prefers a positive id held
 * in methodologySelection. Each successful reorder raises a "LaneChanged" event.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Lane;
import be.ixnevo.lean.entity.Methodology;

import java.util.List;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Name("laneManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class LaneManagerAction extends AbstractManager<Lane> implements LaneManager {

	@In(create = true)
	private MethodologySelection methodologySelection;

	@In(create = true)
	private Factories factories;

	@In
	private FacesMessages facesMessages;

	@Override
	public String getManagedEntityName() {
		return "Lane";
	}

	/**
	 * Returns the largest lane order in the factories methodology, or 0 when the query yields no
	 * row or a null value, so the first lane gets order 1.
	 */
	private int getMaxOrder() {
		@SuppressWarnings("unchecked")
		List<Integer> results = em.createNamedQuery("Lane.findMaxOrder").setParameter("methodologyId", factories.getMethodology().getId()).getResultList();
		int maxOrder;
		if (results == null || results.isEmpty() || results.get(0) == null)
			maxOrder = 0;
		else
			maxOrder = results.get(0);
		return maxOrder;
	}

	/**
	 * Returns the first lane holding exactly this order in the current methodology, or null, which
	 * up and down treat as the edge of the list.
	 */
	private Lane getLaneByOrder(int order) {

		@SuppressWarnings("unchecked")
		List<Lane> lanes = em.createNamedQuery("Lane.findByOrder").setParameter("order", order).setParameter("methodologyId", factories.getMethodology().getId())
				.getResultList();
		if (lanes == null || lanes.isEmpty())
			return null;
		else
			return lanes.get(0);
	}

	@Override
	protected Lane newInstance() {
		Lane lane = new Lane();
		lane.setOrder(getMaxOrder() + 1);
		return lane;
	}

	public Lane getSelected() {
		return factories.getLaneSelected();
	}

	/**
	 * With the selected lane at 3 and a lane at 2, the neighbour gets 3 and the selected lane 2;
	 * both are merged before the event is raised.
	 */
	public void up() {
		Lane lane = getSelected();
		Lane upLane = getLaneByOrder(lane.getOrder() - 1);
		if (upLane == null)
			facesMessages.addFromResourceBundle("message_laneNotGoingHigher");
		else {
			// The neighbour must take the old order before the selected lane's order is
			// decremented, or both would end at the same value.
			upLane.setOrder(lane.getOrder());
			em.merge(upLane);
			lane.setOrder(lane.getOrder() - 1);
			em.merge(lane);
			events.raiseEvent(getManagedEntityName() + "Changed");
		}
	}

	/**
	 * Mirrors up, swapping with the lane whose order is one higher, or adding a message when none
	 * exists.
	 */
	public void down() {
		Lane lane = getSelected();
		Lane downLane = getLaneByOrder(lane.getOrder() + 1);
		if (downLane == null)
			facesMessages.addFromResourceBundle("message_laneNotGoingLower");
		else {
			downLane.setOrder(lane.getOrder());
			em.merge(downLane);
			lane.setOrder(lane.getOrder() + 1);
			em.merge(lane);
			events.raiseEvent(getManagedEntityName() + "Changed");
		}
	}

	@Override
	public void create() {
		Long methodologyId = methodologySelection.getMethodologyId();
		// A positive selected methodology id wins; null, 0 or a negative id falls back to the
		// factories methodology.
		Methodology methodology = methodologyId != null && methodologyId > 0 ? em.find(Methodology.class, methodologyId) : factories.getMethodology();
		current.setMethodology(methodology);
		current.setDisplayedOnBoard(true);
		// The order is recomputed at save time, e.g. a highest existing order of 4 gives the new
		// lane 5.
		int maxOrder = getMaxOrder();
		current.setOrder(maxOrder + 1);
		super.create();
	}
}
