/*
 * Lists recent activity in the current project: released versions, delivered items, changed client
 * requests, and items whose state changed, each paired with its previous state.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Version;

import java.util.List;

import javax.ejb.Local;

@Local
public interface WhatsNew {

    public List<Version> getRecentlyReleasedVersions();

    public List<ItemState> getRecentlyDeliveredItems();

    public List<ClientRequestState> getRecentlyChangedClientRequests();

    public List<WhatsNewImpl.ItemStateAndPrevious> getRecentlyChangedStateItems();
}
