/*
 * Local contract for holding the id of the chosen lane, with a removal hook.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface LaneSelection {

	Long getLaneId();

	void setLaneId(Long laneId);

	void remove();

}
