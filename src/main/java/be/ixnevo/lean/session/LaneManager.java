/*
 * Local manager contract for lanes that adds up and down operations to the generic Manager.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Lane;

import javax.ejb.Local;

@Local
public interface LaneManager extends Manager<Lane> {

	public void up();

	public void down();

}
