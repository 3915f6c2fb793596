/*
 * Drives the detail view of one client request in a conversation. The request id comes from
 * crSelection, and current holds one state of that request. action is "EDIT" while an edit is open
 * and null otherwise. edit builds a new state to work on, save links it to the chosen item and
 * persists it, and cancel and dismiss leave editing. Each of these ends in select, which refreshes
 * itemId and itemName from current's item. Changes are announced by raising
 * "ClientRequestChanged", plus "ItemChanged" when createItem adds an item.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ClientRequest;
import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.State;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Events;

@Name("crDetailsManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class CRDetailsManagerAction implements CRDetailsManager {

    private ClientRequestState current;

    private String action;

    @In
    private Project project;

    private Long itemId;

    private Long itemTypeId;

    private String itemName;

    @In(create = true)
    private ClientRequestSelection crSelection;

    @In
    private Person person;

    @In(create = true)
    private ItemSelection itemSelection;

    @In(create = true)
    private Utilities utilities;
    @In(create = true)
    private PersonalUtilities personalUtilities;

    @In
    private EntityManager em;

    @In
    private Events events;

    public String getManagedEntityName() {
        return "ClientRequest";
    }

    @Override
    public void edit(ClientRequestState crs) {
        action = "EDIT";
        // The state being edited is the one built by personalUtilities.createCRState, not crs
        // itself.
        ClientRequestState newCRState = personalUtilities.createCRState(crs);
        select(newCRState);
    }

    /**
     * Every change of current goes through here, so the item fields always follow the newly
     * selected state.
     */
    private void select(ClientRequestState crs) {
        current = crs;
        updateItem();
    }

    @Override
    public void save() {

        Item item;
        // A null or non-positive itemId unlinks the state from any item.
        if (itemId != null && itemId > 0) {
            item = em.find(Item.class, itemId);
        } else {
            item = null;
        }

        current.setItem(item);

        // current is persisted rather than merged, so it is expected to be the new state produced
        // by edit.
        em.persist(current);
        action = null;
        // Raises "ClientRequestChanged".
        events.raiseEvent(getManagedEntityName() + "Changed");
        select(current);
    }

    @Override
    public void dismiss() {
        // The state to show after dismissal is the one returned by personalUtilities.dismissCR.
        ClientRequestState dismissedCRState = personalUtilities.dismissCR(current);
        action = null;
        select(dismissedCRState);
    }

    @Override
    public void cancel() {
        action = null;
        // Throws away the edited state by reloading the latest stored state of the selected
        // request.
        initCurrent();
        select(current);
    }

    @Override
    public List<ClientRequestState> getCRHistory() {
        // Requires current to be set. It lists every state of the same client request.
        return em.createNamedQuery("ClientRequestState.findByCR").setParameter("crId", current.getClientRequest().getId()).getResultList();
    }

    @Override
    public ClientRequestState getCurrent() {
        // Reloads when nothing is cached or when the != check finds that current belongs to a
        // request other than the one in crSelection.
        if (current == null || current.getClientRequest().getId() != crSelection.getClientRequestId()) {
            initCurrent();
        }
        return current;
    }

    private void initCurrent() {
        // Picks the last state of the selected request, as computed by utilities.getLastState, and
        // leaves edit mode.
        this.current = utilities.getLastState(em.find(ClientRequest.class, crSelection.getClientRequestId()));
        action = null;
    }

    @Override
    public void setCurrent(ClientRequestState current) {
        this.current = current;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public void updateItem() {
        // Shows the item's last state. For example, short name "I12" and name "Login" give "[I12]
        // Login". When the last state is null, the id is cleared and the name becomes empty.
        ItemState is = utilities.getLastState(current.getItem());
        if (is != null) {
            setItemId(is.getItem().getId());
            setItemName('[' + is.getShortName() + "] " + is.getName());
        } else {
            setItemId(null);
            setItemName("");
        }
    }

    @Override
    public Long getItemId() {
        return itemId;
    }

    @Override
    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    @Override
    public List<ItemState> getProjectItemStates(Object prefix) {
        // prefix must be a String or null. For example, "ab" becomes "%AB%", so the query gets the
        // upper-cased text wrapped in wildcards. Null or empty input returns an empty list without
        // running a query.
        String text = (String) prefix;
        List<ItemState> itemStates;
        if (text != null && text.length() != 0) {
            text = '%' + text.toUpperCase() + '%';
            itemStates = em.createNamedQuery("ItemState.findByAutocompleteAndProject").setParameter("prefix", text).setParameter("projectId", project.getId()).getResultList();
        } else {
            itemStates = Collections.emptyList();
        }
        return itemStates;
    }

    @Override
    public String createItem() {
        // Reloads the stored latest state (and clears action), so an edit not saved is not stored.
        initCurrent();
        // itemTypeId must be set first, since JPA rejects a null key in find. The item type's lane
        // supplies the first state the new item enters.
        ItemType itemType = em.find(ItemType.class, itemTypeId);
        State firstStateInLane = utilities.getFirstState(itemType.getLane().getId());
        Item item = new Item();
        item.setType(itemType);
        item.setProject(project);
        // The item is persisted before its first ItemState, which refers to it.
        em.persist(item);

        String itemShortName = utilities.getNextItemShortName(project);
        ItemState is = new ItemState();
        is.setItem(item);
        // The request's description is passed through utilities.fitString with a limit of 1024 to
        // become the item's name.
        is.setName(utilities.fitString(current.getDescription(), 1024));
        is.setShortName(itemShortName);
        is.setTimestamp(new Date());
        is.setPerson(person);
        is.setState(firstStateInLane);
        is.setComment("Created to answer \"" + current.getName() + "\"");
        is.setProduct(project.getDefaultProduct());
        em.persist(is);

        // Links the reloaded request state to the new item. merge is used because that state was
        // loaded, not newly created.
        current.setItem(item);
        em.merge(current);

        events.raiseEvent(getManagedEntityName() + "Changed");
        events.raiseEvent("ItemChanged");
        // Navigation continues with whatever outcome itemSelection.selectItem returns for the new
        // item.
        return itemSelection.selectItem(item);
    }

    @Override
    public Long getItemTypeId() {
        return itemTypeId;
    }

    @Override
    public void setItemTypeId(Long itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

    @Override
    public String getItemName() {
        return itemName;
    }

    @Override
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    @Override
    @Remove
    @Destroy
    public void remove() {
    }

}
