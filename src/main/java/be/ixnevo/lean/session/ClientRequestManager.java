/*
 * Local EJB view of the client-side request manager: Manager operations, the optional item id for
 * a new request, and a cached list of the project's item states.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.ItemState;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ClientRequestManager extends Manager<ClientRequestState> {

	Long getItemId();
	void setItemId(Long itemId);
	
	List<ItemState> getProjectItemStates();
	void setProjectItemStates(List<ItemState> projectItemStates);

	void setSelected(ClientRequestState selected);

}
