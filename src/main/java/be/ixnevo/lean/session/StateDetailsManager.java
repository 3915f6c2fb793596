/*
 * Contract for editing one State's details: enter edit mode, save or cancel, and report the
 * current mode.
 */
package be.ixnevo.lean.session;

public interface StateDetailsManager {

	public String getAction();
	
	public String edit();
	
	public void save();
	
	public void cancel();
	
	public void remove();
	
}
