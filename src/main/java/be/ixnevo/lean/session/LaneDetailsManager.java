/*
 * Contract for showing and editing one lane's details within a conversation.
 */
package be.ixnevo.lean.session;

public interface LaneDetailsManager {

	public String getAction();

	public String edit();

	public void save();

	public void cancel();

	public void remove();

}
