/*
 * Contract for the client request detail view. It covers the current request state, its link to an
 * item, the history of states, and editing, dismissing and cancelling. It also includes
 * autocomplete over the project's item states and turning a request into a new item.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.ItemState;

import java.util.List;

public interface CRDetailsManager {

    String getAction();

    ClientRequestState getCurrent();

    void setCurrent(ClientRequestState current);

    Long getItemId();

    void setItemId(Long itemId);

    String getItemName();

    void setItemName(String itemName);

    void updateItem();

    List<ItemState> getProjectItemStates(Object prefix);

    List<ClientRequestState> getCRHistory();

    void edit(ClientRequestState crs);

    void save();

    void dismiss();

    void cancel();

    String createItem();

    Long getItemTypeId();

    void setItemTypeId(Long itemTypeId);

    public void remove();

}
