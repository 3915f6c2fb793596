/*
 * Manager contract for item types that also carries the lane id bound to the form's lane select.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemType;

import javax.ejb.Local;

@Local
public interface ItemTypeManager extends Manager<ItemType> {

	// Lane reference to fill select.
	public Long getCurrentLaneId();

	public void setCurrentLaneId(Long id);

}
