/*
 * Supplies the JSF pages of one request with project-wide lists and single entities. Each one is
 * built on demand by a Seam factory from named JPA queries, keyed by the current project or by ids
 * held in injected selection components. Each list is outjected as a DataModel, and most have a
 * paired field that receives the row the user picked. For every list there is an observer that
 * drops it when the matching change event is raised. The second part adds up item counts,
 * estimates, actuals and costs per version or per product into ItemCount maps cached on the
 * instance. The progress-width methods scale each entry against the largest one to size bars.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ActivityReport;
import be.ixnevo.lean.entity.Assignment;
import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.ClientEvent;
import be.ixnevo.lean.entity.ClientRequest;
import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.GroupRole;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemCategory;
import be.ixnevo.lean.entity.ItemDependancy;
import be.ixnevo.lean.entity.ItemRole;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemTagState;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Lane;
import be.ixnevo.lean.entity.Methodology;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.PersonCost;
import be.ixnevo.lean.entity.PersonInProject;
import be.ixnevo.lean.entity.PersonRole;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Report;
import be.ixnevo.lean.entity.Role;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Tag;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.vo.ItemCount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.annotations.datamodel.DataModelSelection;

/**
 * Seam component named factories, a stateful session bean in EVENT scope. One instance serves a
 * single request, so every cached field below starts empty on each request: the lists, the
 * resolved methodology and lane, the placeholders and the ItemCount maps with their maxima.
 */
@Name("factories")
@Stateful
@Scope(ScopeType.EVENT)
public class FactoriesImpl implements Factories {

    /**
     * Persistence context behind every query and find. Within one persistence context a given id
     * yields the same managed instance, so an entity found in one aggregation loop is the same map
     * key when a later loop finds it again.
     */
    @In
    protected EntityManager em;

    /**
     * Current project, injected with required left at its default. Seam refuses the injection when
     * no project is in a context. Its id scopes most queries, and its group and methodology feed
     * the role and item-type queries.
     */
    @In
    private Project project;

    /**
     * Selection holders, created on first use. Their id getters decide whether each id-keyed
     * factory runs its query or hands back what it already holds.
     */
    @In(create = true)
    private StateSelection stateSelection;

    @In(create = true)
    private ClientSelection clientSelection;

    @In(create = true)
    private ClientRequestSelection crSelection;

    @In(create = true)
    private ActivityReportSelection activityReportSelection;

    @In(create = true)
    private ItemSelection itemSelection;

    @In(create = true)
    private MethodologySelection methodologySelection;

    @In(create = true)
    private LaneSelection laneSelection;

    @In(create = true)
    private PersonSelection personSelection;

    @In(create = true)
    private ProductSelection productSelection;

    @In(create = true)
    private VersionSelection versionSelection;

    /**
     * Manager state beans hold the show-final and show-dismissed toggles. These toggles pick which
     * named query a factory runs, or which flags it passes on to Utilities.
     */
    @In(create = true)
    private NonRecurrentItemManagerState nonRecurrentItemManagerState;

    @In(create = true)
    private RecurrentItemManagerState recurrentItemManagerState;

    @In(create = true)
    private PersonDetailsManagerState personDetailsManagerState;

    @In(create = true)
    private ItemFromVersionManagerState itemFromVersionManagerState;

    @In(create = true)
    private ClientRequestFromProjectManagerState crFromProjectManagerState;

    /**
     * Helper behind the version and project item-state lists and behind the latest state of a
     * client request.
     */
    @In(create = true)
    private Utilities utilities;

    /**
     * Message map that supplies the labels of the placeholder version and placeholder product.
     */
    @In(create = true)
    private Map<String, String> messages;

    @DataModel
    private List<Person> allPersonsByProject;

    @DataModelSelection("allPersonsByProject")
    private Person personByProjectSelected;

    @DataModel
    private List<PersonInProject> allPersonsInProject;

    @DataModelSelection("allPersonsInProject")
    private PersonInProject personInProjectSelected;

    @DataModel
    private List<ActivityReport> latestActivityReports;

    @DataModelSelection("latestActivityReports")
    private ActivityReport activityReportSelected;

    @DataModel
    private List<Assignment> assignmentsByState;

    @DataModelSelection("assignmentsByState")
    private Assignment assignmentSelected;

    @DataModel
    private List<ItemCategory> allCategoriesInProject;

    @DataModelSelection("allCategoriesInProject")
    private ItemCategory categorySelected;

    @DataModel
    private List<ClientEvent> clientEventsByClient;

    @DataModelSelection("clientEventsByClient")
    private ClientEvent clientEventSelected;

    @DataModel
    private List<Client> allClients;

    @DataModelSelection("allClients")
    private Client clientSelected;

    @DataModel
    private List<ClientRequest> allClientRequestsInProject;

    @DataModelSelection("allClientRequestsInProject")
    private ClientRequestState clientRequestInProjectSelected;

    @DataModel
    private List<ClientRequestState> allClientRequestsInVersion;

    @DataModelSelection("allClientRequestsInVersion")
    private ClientRequestState clientRequestInVersionSelected;

    @DataModel
    private List<ClientRequestState> clientRequestsByClient;

    @DataModelSelection("clientRequestsByClient")
    private ClientRequestState clientRequestByClientSelected;

    @DataModel
    private List<ClientRequestState> clientRequestsByItem;

    @DataModelSelection("clientRequestsByItem")
    private ClientRequestState clientRequestByItemSelected;

    @DataModel
    private List<GroupRole> allGroupRoles;

    @DataModelSelection("allGroupRoles")
    private GroupRole groupRoleSelected;

    @DataModel
    private List<ItemState> allItems;

    @DataModel
    private List<ItemState> allItemsByVersion;

    @DataModelSelection("allItemsByVersion")
    private ItemState itemByVersionSelected;

    @DataModel
    private List<ItemActivityReport> itemActivityReports;

    @DataModelSelection("itemActivityReports")
    private ItemActivityReport itemActivityReportSelected;

    @DataModel
    private List<ItemActivityReport> itemActivityReportsByItem;

    @DataModelSelection("itemActivityReportsByItem")
    private ItemActivityReport itemActivityReportByItemSelected;

    @DataModel
    private List<ItemActivityReport> itemActivityReportsByPerson;

    @DataModelSelection("itemActivityReportsByPerson")
    private ItemActivityReport itemActivityReportByPersonSelected;

    @DataModel
    private List<ItemActivityReport> itemActivityReportsByProduct;

    @DataModelSelection("itemActivityReportsByProduct")
    private ItemActivityReport itemActivityReportByProductSelected;

    @DataModel
    private List<ItemDependancy> allItemDependanciesDependant;

    @DataModelSelection("allItemDependanciesDependant")
    private ItemDependancy itemDependancyDependantSelected;

    @DataModel
    private List<ItemDependancy> allItemDependanciesDependsOn;

    @DataModelSelection("allItemDependanciesDependsOn")
    private ItemDependancy itemDependancyDependsOnSelected;

    @DataModel
    private List<ItemRole> allItemRoles;

    @DataModelSelection("allItemRoles")
    private ItemRole itemRoleSelected;

    @DataModel
    private List<ItemRole> itemRolesByPerson;

    @DataModelSelection("itemRolesByPerson")
    private ItemRole itemRoleByPersonSelected;

    @DataModel
    private List<ItemTagState> allItemTags;

    @DataModelSelection("allItemTags")
    private ItemTagState itemTagSelected;

    @DataModel
    private List<ItemType> allItemTypes;

    @DataModelSelection("allItemTypes")
    private ItemType itemTypeSelected;

    @DataModel
    private List<ItemType> allRecurrentItemTypes;

    @DataModelSelection("allRecurrentItemTypes")
    private ItemType recurrentItemTypeSelected;

    @DataModel
    private List<ItemState> allNonRecurrentItemStates;

    @DataModelSelection("allNonRecurrentItemStates")
    private ItemState nonRecurrentItemStateSelected;

    @DataModel
    private List<PersonRole> personRolesByPerson;

    @DataModelSelection("personRolesByPerson")
    private PersonRole personRoleByPersonSelected;

    @DataModel
    private List<PersonCost> personCostsByPerson;

    @DataModelSelection("personCostsByPerson")
    private PersonCost personCostByPersonSelected;

    @DataModel
    private List<Product> allProducts;

    @DataModelSelection("allProducts")
    private Product productSelected;

    @DataModel
    private List<Product> allProductsWithNotDefined;

    @DataModelSelection("allProductsWithNotDefined")
    private Product productWithNotDefinedSelected;

    @DataModel
    private List<GroupRole> projectRoles;

    @DataModelSelection("projectRoles")
    private GroupRole projectRoleSelected;

    @DataModel
    private List<ItemState> allRecurrentItemStates;

    @DataModelSelection("allRecurrentItemStates")
    private ItemState recurrentItemStateSelected;

    @DataModel
    private List<Role> allRoles;

    @DataModelSelection("allRoles")
    private Role roleSelected;

    @DataModel
    private List<ItemRole> personAssignments;

    @DataModel
    private List<Lane> allLanes;

    @DataModelSelection("allLanes")
    private Lane laneSelected;

    @DataModel
    private List<State> allStates;

    @DataModelSelection("allStates")
    private State stateSelected;

    @DataModel
    private List<Report> allReports;

    @DataModelSelection("allReports")
    private Report reportSelected;

    @DataModel
    private List<Tag> allTags;

    @DataModelSelection("allTags")
    private Tag tagSelected;

    @DataModel
    private List<Version> versionsByProduct;

    @DataModelSelection("versionsByProduct")
    private Version versionByProductSelected;

    @DataModel
    private List<Version> versionsByProductWithNotDefined;

    @DataModelSelection("versionsByProductWithNotDefined")
    private Version versionByProductWithNotDefinedSelected;

    /**
     * Single entities resolved from selection ids. Each keeps its last value, so when the id
     * becomes invalid the getter returns what an earlier call on this instance found, or null if
     * none did.
     */
    private Version version;

    private ClientRequestState crs;

    private ClientRequest cr;

    private Client client;

    private Item item;

    private ItemState itemState;

    private Product product;

    private Methodology methodology;

    private Lane lane;

    private Person selectedPerson;

    private State state;

    /**
     * Accepts only a present, positive id. Null, 0 and negative ids such as -1 all count as
     * nothing selected, and every guarded factory then skips its query.
     */
    private boolean idOK(Long id) {
        return id != null && id > 0;
    }

    /**
     * Runs the person query for the current project on each call. The result is stored in the
     * field so the paired selection can be resolved against the same rows.
     */
    @Factory(value = "allPersonsByProject")
    public List<Person> getAllPersonsByProject() {
        allPersonsByProject = em.createNamedQuery("Person.findInProject").setParameter("projectId", project.getId()).getResultList();
        return allPersonsByProject;
    }

    public Person getPersonByProjectSelected() {
        return personByProjectSelected;
    }

    /**
     * Both person lists are dropped on the same PersonInProjectChanged event. With create set to
     * false, the observer runs only when this component already exists in the request, so raising
     * the event never builds an instance just to clear it.
     */
    @Observer(value = "PersonInProjectChanged", create = false)
    public void updatePersonsByProject() {
        allPersonsByProject = null;
    }

    /**
     * Lists the person-in-project links of the current project; the PersonInProjectChanged event
     * also clears the plain person list above.
     */
    @Factory(value = "allPersonsInProject")
    public List<PersonInProject> getAllPersonsInProject() {
        allPersonsInProject = em.createNamedQuery("PersonInProject.findByProject").setParameter("projectId", project.getId()).getResultList();
        return allPersonsInProject;
    }

    public PersonInProject getPersonInProjectSelected() {
        return personInProjectSelected;
    }

    @Observer(value = "PersonInProjectChanged", create = false)
    public void updatePersonsInProject() {
        allPersonsInProject = null;
    }

    /**
     * Fetches at most ten activity reports of the project, in the order the named query gives by
     * id. An eleventh report and beyond never reach the table.
     */
    @Factory(value = "latestActivityReports")
    public List<ActivityReport> getLatestActivityReports() {
        latestActivityReports = em.createNamedQuery("ActivityReport.findByProjectOrderedByID").setParameter("projectId", project.getId()).setMaxResults(10).getResultList();
        return latestActivityReports;
    }

    public ActivityReport getActivityReportSelected() {
        return activityReportSelected;
    }

    @Observer(value = "ActivityReportChanged", create = false)
    public void updateActivityReports() {
        latestActivityReports = null;
    }

    /**
     * Queries only when a positive state id is selected. Otherwise it returns the list from an
     * earlier call on this instance, or null.
     */
    @Factory(value = "assignmentsByState")
    public List<Assignment> getAssignmentsByState() {
        if (idOK(stateSelection.getStateId())) {
            assignmentsByState = em.createNamedQuery("Assignment.findByState").setParameter("stateId", stateSelection.getStateId()).getResultList();
        }
        return assignmentsByState;
    }

    public Assignment getAssignmentSelected() {
        return assignmentSelected;
    }

    public void setAssignmentSelected(Assignment assignmentSelected) {
        this.assignmentSelected = assignmentSelected;
    }

    @Observer(value = "AssignmentChanged", create = false)
    public void updateAssignments() {
        assignmentsByState = null;
    }

    /**
     * Lists the item categories of the current project, with no selection guard.
     */
    @Factory(value = "allCategoriesInProject")
    public List<ItemCategory> getAllCategoriesInProject() {
        allCategoriesInProject = em.createNamedQuery("ItemCategory.findByProject").setParameter("projectId", project.getId()).getResultList();
        return allCategoriesInProject;
    }

    public ItemCategory getCategorySelected() {
        return categorySelected;
    }

    public void setCategorySelected(ItemCategory categorySelected) {
        this.categorySelected = categorySelected;
    }

    @Observer(value = "ItemCategoryChanged", create = false)
    public void updateItemCategories() {
        allCategoriesInProject = null;
    }

    /**
     * Guarded by the selected client id. It returns the events the named query orders by date, or
     * the earlier list when no client is chosen.
     */
    @Factory(value = "clientEventsByClient")
    public List<ClientEvent> getClientEventsByClient() {
        if (idOK(clientSelection.getClientId())) {
            clientEventsByClient = em.createNamedQuery("ClientEvent.getOrderedByDate").setParameter("clientId", clientSelection.getClientId()).getResultList();
        }
        return clientEventsByClient;
    }

    public ClientEvent getClientEventSelected() {
        return clientEventSelected;
    }

    @Observer(value = "ClientEventChanged", create = false)
    public void updateClientEvents() {
        clientEventsByClient = null;
    }

    /**
     * Lists all clients of the project in name order, with no selection guard.
     */
    @Factory(value = "allClients")
    public List<Client> getAllClients() {
        allClients = em.createNamedQuery("Client.findByProjectOrderedByName").setParameter("projectId", project.getId()).getResultList();
        return allClients;
    }

    public Client getClientSelected() {
        return clientSelected;
    }

    @Observer(value = "ClientChanged", create = false)
    public void updateClients() {
        allClients = null;
    }

    /**
     * Picks one of four named queries from two toggles: whether final-state requests are included
     * and whether dismissed ones are. For example, final off and dismissed on runs
     * findByProjectNonFinalWithDismissed. Every path assigns the field, so this list never keeps
     * an earlier value.
     */
    @Factory(value = "allClientRequestsInProject")
    public List<ClientRequest> getAllClientRequestsInProject() {
        if (crFromProjectManagerState.isShowFinalStateCRs()) {
            if (crFromProjectManagerState.isShowDismissedCRs()) {
                allClientRequestsInProject = em.createNamedQuery("ClientRequestState.findByProjectWithDismissed").setParameter("projectId", project.getId()).getResultList();
            } else {
                allClientRequestsInProject = em.createNamedQuery("ClientRequestState.findByProject").setParameter("projectId", project.getId()).getResultList();
            }
        } else {
            if (crFromProjectManagerState.isShowDismissedCRs()) {
                allClientRequestsInProject = em.createNamedQuery("ClientRequestState.findByProjectNonFinalWithDismissed").setParameter("projectId", project.getId()).getResultList();
            } else {
                allClientRequestsInProject = em.createNamedQuery("ClientRequestState.findByProjectNonFinal").setParameter("projectId", project.getId()).getResultList();
            }
        }
        return allClientRequestsInProject;
    }

    public ClientRequestState getClientRequestInProjectSelected() {
        return clientRequestInProjectSelected;
    }

    public void setClientRequestInProjectSelected(ClientRequestState clientRequestInProjectSelected) {
        this.clientRequestInProjectSelected = clientRequestInProjectSelected;
    }

    @Observer(value = "ClientRequestChanged", create = false)
    public void updateClientRequestsInProject() {
        allClientRequestsInProject = null;
    }

    /**
     * The guard tests the selected version id, but the query takes its id from getVersion, which
     * loads the Version by that same id first.
     */
    @Factory(value = "allClientRequestsInVersion")
    public List<ClientRequestState> getAllClientRequestsInVersion() {
        if (idOK(versionSelection.getVersionId())) {
            allClientRequestsInVersion = em.createNamedQuery("ClientRequestState.findByVersion").setParameter("versionId", getVersion().getId()).getResultList();
        }
        return allClientRequestsInVersion;
    }

    public ClientRequestState getClientRequestInVersionSelected() {
        return clientRequestInVersionSelected;
    }

    public void setClientRequestInVersionSelected(ClientRequestState clientRequestInVersionSelected) {
        this.clientRequestInVersionSelected = clientRequestInVersionSelected;
    }

    /**
     * The per-version request list is dropped both on ClientRequestChanged and on
     * ItemRequestChanged, so a change on either side forces a rebuild.
     */
    @Observer(value = "ClientRequestChanged", create = false)
    public void updateClientRequestsInVersionForCR() {
        allClientRequestsInVersion = null;
    }

    @Observer(value = "ItemRequestChanged", create = false)
    public void updateClientRequestsInVersionForItem() {
        allClientRequestsInVersion = null;
    }

    /**
     * Guarded by the client id, like the client events list; both are keyed by the same selection.
     */
    @Factory(value = "clientRequestsByClient")
    public List<ClientRequestState> getClientRequestsByClient() {
        if (idOK(clientSelection.getClientId())) {
            clientRequestsByClient = em.createNamedQuery("ClientRequestState.findByClient").setParameter("clientId", clientSelection.getClientId()).getResultList();
        }
        return clientRequestsByClient;
    }

    public ClientRequestState getClientRequestByClientSelected() {
        return clientRequestByClientSelected;
    }

    public void setClientRequestByClientSelected(ClientRequestState clientRequestByClientSelected) {
        this.clientRequestByClientSelected = clientRequestByClientSelected;
    }

    @Observer(value = "ClientRequestChanged", create = false)
    public void updateClientRequestsByClient() {
        clientRequestsByClient = null;
    }

    /**
     * Guarded by the selected item id. It lists the request states the named query links to that
     * item.
     */
    @Factory(value = "clientRequestsByItem")
    public List<ClientRequestState> getClientRequestsByItem() {
        if (idOK(itemSelection.getItemId())) {
            clientRequestsByItem = em.createNamedQuery("ClientRequestState.findByItem").setParameter("itemId", itemSelection.getItemId()).getResultList();
        }
        return clientRequestsByItem;
    }

    public ClientRequestState getClientRequestByItemSelected() {
        return clientRequestByItemSelected;
    }

    @Observer(value = "ClientRequestChanged", create = false)
    public void updateClientRequestsByItem() {
        clientRequestsByItem = null;
    }

    /**
     * Keyed by the id of the project's group rather than the project itself. projectRoles below
     * runs the same query, and GroupRoleChanged drops both lists.
     */
    @Factory(value = "allGroupRoles")
    public List<GroupRole> getAllGroupRoles() {
        allGroupRoles = em.createNamedQuery("GroupRole.findByGroup").setParameter("grpId", project.getGrp().getId()).getResultList();
        return allGroupRoles;
    }

    public GroupRole getGroupRoleSelected() {
        return groupRoleSelected;
    }

    @Observer(value = "GroupRoleChanged", create = false)
    public void updateGroupRoles() {
        allGroupRoles = null;
    }

    /**
     * Runs the latest-non-dismissed item-state query for the project with no selection guard.
     * ItemChanged drops it along with the other item-state lists.
     */
    @Factory(value = "allItems")
    public List<ItemState> getAllItems() {
        allItems = em.createNamedQuery("ItemState.findLatestNonDismissedByProject").setParameter("projectId", project.getId()).getResultList();
        return allItems;
    }

    @Observer(value = "ItemChanged", create = false)
    public void updateItems() {
        allItems = null;
    }

    /**
     * Resolves the version first and asks Utilities only when one exists. The version manager's
     * final-state toggle decides whether final items are included. getVersion is called again for
     * the argument, so the Version is looked up twice per call.
     */
    @Factory(value = "allItemsByVersion")
    public List<ItemState> getAllItemsByVersion() {
        Version version = getVersion();
        if (version != null) {
            allItemsByVersion = utilities.getCurrentItemsOfVersion(getVersion(), itemFromVersionManagerState.isShowFinalStateItems());
        }
        return allItemsByVersion;
    }

    public ItemState getItemByVersionSelected() {
        return itemByVersionSelected;
    }

    @Observer(value = "ItemChanged", create = false)
    public void updateItemsByVersion() {
        allItemsByVersion = null;
    }

    /**
     * Guarded on the selected activity report object being non-null, not on an id. That report's
     * id then keys the query.
     */
    @Factory(value = "itemActivityReports")
    public List<ItemActivityReport> getItemActivityReports() {
        if (activityReportSelection.getActivityReport() != null) {
            itemActivityReports = em.createNamedQuery("ItemActivityReport.findByActivityReport").setParameter("activityReportId", activityReportSelection.getActivityReport().getId()).getResultList();
        }
        return itemActivityReports;
    }

    public ItemActivityReport getItemActivityReportSelected() {
        return itemActivityReportSelected;
    }

    /**
     * ActivityReportChanged drops this list along with the per-item, per-person and per-product
     * report lists and the latest ten reports. One event therefore clears five lists.
     */
    @Observer(value = "ActivityReportChanged", create = false)
    public void updateItemActivityReports() {
        itemActivityReports = null;
    }

    /**
     * Keyed by the selected item id; the earlier list is kept when no item is chosen.
     */
    @Factory(value = "itemActivityReportsByItem")
    public List<ItemActivityReport> getItemActivityReportsByItem() {
        if (idOK(itemSelection.getItemId())) {
            itemActivityReportsByItem = em.createNamedQuery("ItemActivityReport.findByItem").setParameter("itemId", itemSelection.getItemId()).getResultList();
        }
        return itemActivityReportsByItem;
    }

    public ItemActivityReport getItemActivityReportByItemSelected() {
        return itemActivityReportByItemSelected;
    }

    @Observer(value = "ActivityReportChanged", create = false)
    public void updateItemActivityReportsByItem() {
        itemActivityReportsByItem = null;
    }

    /**
     * Keyed by the selected person id, in the same way as the per-item variant.
     */
    @Factory(value = "itemActivityReportsByPerson")
    public List<ItemActivityReport> getItemActivityReportsByPerson() {
        if (idOK(personSelection.getPersonId())) {
            itemActivityReportsByPerson = em.createNamedQuery("ItemActivityReport.findByPerson").setParameter("personId", personSelection.getPersonId()).getResultList();
        }
        return itemActivityReportsByPerson;
    }

    public ItemActivityReport getItemActivityReportByPersonSelected() {
        return itemActivityReportByPersonSelected;
    }

    @Observer(value = "ActivityReportChanged", create = false)
    public void updateItemActivityReportsByPerson() {
        itemActivityReportsByPerson = null;
    }

    /**
     * Keyed by the selected product id; with none chosen, the earlier list is returned.
     */
    @Factory(value = "itemActivityReportsByProduct")
    public List<ItemActivityReport> getItemActivityReportsByProduct() {
        if (idOK(productSelection.getProductId())) {
            itemActivityReportsByProduct = em.createNamedQuery("ItemActivityReport.findByProduct").setParameter("productId", productSelection.getProductId()).getResultList();
        }
        return itemActivityReportsByProduct;
    }

    public ItemActivityReport getItemActivityReportByProductSelected() {
        return itemActivityReportByProductSelected;
    }

    @Observer(value = "ActivityReportChanged", create = false)
    public void updateItemActivityReportsByProduct() {
        itemActivityReportsByProduct = null;
    }

    /**
     * The two dependency lists share the item guard and differ only in the named query. This one
     * lists current dependencies whose dependant side is the item, the next those where the item
     * depends on another. ItemDependancyChanged drops both.
     */
    @Factory(value = "allItemDependanciesDependant")
    public List<ItemDependancy> getAllItemDependanciesDependant() {
        if (idOK(itemSelection.getItemId())) {
            allItemDependanciesDependant = em.createNamedQuery("ItemDependancy.findCurrentDependantByItem").setParameter("itemId", itemSelection.getItemId()).getResultList();
        }
        return allItemDependanciesDependant;
    }

    public ItemDependancy getItemDependancyDependantSelected() {
        return itemDependancyDependantSelected;
    }

    @Observer(value = "ItemDependancyChanged", create = false)
    public void updateItemDependanciesDependant() {
        allItemDependanciesDependant = null;
    }

    @Factory(value = "allItemDependanciesDependsOn")
    public List<ItemDependancy> getAllItemDependanciesDependsOn() {
        if (idOK(itemSelection.getItemId())) {
            allItemDependanciesDependsOn = em.createNamedQuery("ItemDependancy.findCurrentDependsOnByItem").setParameter("itemId", itemSelection.getItemId()).getResultList();
        }
        return allItemDependanciesDependsOn;
    }

    public ItemDependancy getItemDependancyDependsOnSelected() {
        return itemDependancyDependsOnSelected;
    }

    @Observer(value = "ItemDependancyChanged", create = false)
    public void updateItemDependanciesDependsOn() {
        allItemDependanciesDependsOn = null;
    }

    /**
     * Lists the roles attached to the selected item; ItemRoleChanged also drops the per-person and
     * assignment role lists.
     */
    @Factory(value = "allItemRoles")
    public List<ItemRole> getAllItemRoles() {
        if (idOK(itemSelection.getItemId())) {
            allItemRoles = em.createNamedQuery("ItemRole.findByItem").setParameter("itemId", itemSelection.getItemId()).getResultList();
        }
        return allItemRoles;
    }

    public ItemRole getItemRoleSelected() {
        return itemRoleSelected;
    }

    @Observer(value = "ItemRoleChanged", create = false)
    public void updateItemRoles() {
        allItemRoles = null;
    }

    /**
     * Needs a positive person id. The person-details final-state toggle then chooses between all
     * of the person's item roles in the project and only those not in a final state. Both queries
     * take the same two parameters.
     */
    @Factory(value = "itemRolesByPerson")
    public List<ItemRole> getItemRolesByPerson() {
        if (idOK(personSelection.getPersonId())) {
            if (personDetailsManagerState.isShowFinalStateItems()) {
                itemRolesByPerson = em.createNamedQuery("ItemRole.findByProjectAndPerson")
                        .setParameter("projectId", project.getId())
                        .setParameter("personId", personSelection.getPersonId()).getResultList();
            } else {
                itemRolesByPerson = em.createNamedQuery("ItemRole.findNonFinalByProjectAndPerson")
                        .setParameter("projectId", project.getId())
                        .setParameter("personId", personSelection.getPersonId()).getResultList();
            }
        }
        return itemRolesByPerson;
    }

    public ItemRole getItemRoleByPersonSelected() {
        return itemRoleByPersonSelected;
    }

    @Observer(value = "ItemRoleChanged", create = false)
    public void updateItemRolesByPerson() {
        itemRolesByPerson = null;
    }

    /**
     * Lists the tag states of the selected item, guarded like the other per-item lists.
     */
    @Factory(value = "allItemTags")
    public List<ItemTagState> getAllItemTags() {
        if (idOK(itemSelection.getItemId())) {
            allItemTags = em.createNamedQuery("ItemTagState.findByItem").setParameter("itemId", itemSelection.getItemId()).getResultList();
        }
        return allItemTags;
    }

    public ItemTagState getItemTagSelected() {
        return itemTagSelected;
    }

    @Observer(value = "ItemTagChanged", create = false)
    public void updateItemTags() {
        allItemTags = null;
    }

    /**
     * The guard tests the lane id, but the query id comes from getLane. getLane caches the first
     * Lane it resolves on this instance, so it can differ from a lane id selected later in the
     * same request.
     */
    @Factory(value = "allItemTypes")
    public List<ItemType> getAllItemTypes() {
        if (idOK(laneSelection.getLaneId())) {
            allItemTypes = em.createNamedQuery("ItemType.findByLaneOrderedByName").setParameter("laneId", getLane().getId()).getResultList();
        }
        return allItemTypes;
    }

    public ItemType getItemTypeSelected() {
        return itemTypeSelected;
    }

    @Observer(value = "ItemTypeChanged", create = false)
    public void updateItemTypes() {
        allItemTypes = null;
    }

    /**
     * Runs the query on every call, keyed by the project's own methodology rather than
     * getMethodology. A methodology chosen through the selection does not affect this list.
     */
    @Factory(value = "allRecurrentItemTypes")
    public List<ItemType> getAllRecurrentItemTypes() {
        return em.createNamedQuery("ItemType.findRecurrentByMethodologyOrderedByName").setParameter("methodologyId", project.getMethodology().getId()).getResultList();
    }

    public ItemType getRecurrentItemTypeSelected() {
        return recurrentItemTypeSelected;
    }

    @Observer(value = "ItemTypeChanged", create = false)
    public void updateRecurrentItemTypes() {
        allRecurrentItemTypes = null;
    }

    /**
     * Delegates to Utilities with false as the second argument and the non-recurrent manager's
     * final and dismissed toggles. The recurrent variant further down passes true, true and only
     * its own dismissed toggle.
     */
    @Factory(value = "allNonRecurrentItemStates")
    public List<ItemState> getAllNonRecurrentItemStates() {
        allNonRecurrentItemStates = utilities.getCurrentItemsOfProject(project.getId(),
                false,
                nonRecurrentItemManagerState.isShowFinalStateItems(),
                nonRecurrentItemManagerState.isShowDismissedItems());
        return allNonRecurrentItemStates;
    }

    public ItemState getNonRecurrentItemStateSelected() {
        return nonRecurrentItemStateSelected;
    }

    /**
     * ItemChanged clears four item lists: allItems, allItemsByVersion, and the non-recurrent and
     * recurrent state lists.
     */
    @Observer(value = "ItemChanged", create = false)
    public void updateNonRecurrentItems() {
        allNonRecurrentItemStates = null;
    }

    /**
     * Keyed by both project and person, so a person's roles in other projects stay out. There is
     * no query when no person is selected.
     */
    @Factory(value = "personRolesByPerson")
    public List<PersonRole> getPersonRolesByPerson() {
        if (idOK(personSelection.getPersonId())) {
            personRolesByPerson = em.createNamedQuery("PersonRole.findByProjectAndPerson").setParameter("projectId", project.getId()).setParameter("personId", personSelection.getPersonId()).getResultList();
        }
        return personRolesByPerson;
    }

    public PersonRole getPersonRoleByPersonSelected() {
        return personRoleByPersonSelected;
    }

    @Observer(value = "PersonRoleChanged", create = false)
    public void updatePersonRoles() {
        personRolesByPerson = null;
    }

    /**
     * Same project-and-person keying as the role list, for costs, dropped on PersonCostChanged.
     */
    @Factory(value = "personCostsByPerson")
    public List<PersonCost> getPersonCostsByPerson() {
        if (idOK(personSelection.getPersonId())) {
            personCostsByPerson = em.createNamedQuery("PersonCost.findByProjectAndPerson").setParameter("projectId", project.getId()).setParameter("personId", personSelection.getPersonId()).getResultList();
        }
        return personCostsByPerson;
    }

    public PersonCost getPersonCostByPersonSelected() {
        return personCostByPersonSelected;
    }

    @Observer(value = "PersonCostChanged", create = false)
    public void updatePersonCosts() {
        personCostsByPerson = null;
    }

    /**
     * Counts item states linked to the product. A null count or a count of zero both mean no
     * items. The product must not be null, since its id is read before the query.
     */
    public boolean productHasItems(Product product) {
        Long count = (Long) em.createNamedQuery("ItemState.countByProduct").setParameter("productId", product.getId()).getSingleResult();
        return count != null && count > 0;
    }

    /**
     * Lists the products of the project in name order. allProductsWithNotDefined reuses the same
     * query.
     */
    @Factory(value = "allProducts")
    public List<Product> getAllProducts() {
        allProducts = em.createNamedQuery("Product.findByProjectOrderedByName").setParameter("projectId", project.getId()).getResultList();
        return allProducts;
    }

    public Product getProductSelected() {
        return productSelected;
    }

    @Observer(value = "ProductChanged", create = false)
    public void updateProducts() {
        allProducts = null;
    }

    /**
     * Runs the same query as allProducts, then appends the placeholder product for items without
     * one, but only when real products exist. Two products give three rows, with the placeholder
     * last, while zero products stay an empty list. A null result becomes an empty LinkedList.
     */
    @Factory(value = "allProductsWithNotDefined")
    public List<Product> getAllProductsWithNotDefined() {
        allProductsWithNotDefined = em.createNamedQuery("Product.findByProjectOrderedByName").setParameter("projectId", project.getId()).getResultList();
        if (allProductsWithNotDefined == null){
            allProductsWithNotDefined = new LinkedList<Product>();
        }
        else{
            if (!allProductsWithNotDefined.isEmpty()){
                allProductsWithNotDefined.add(getNoProduct());
            }
        }

        return allProductsWithNotDefined;
    }

    public Product getProductWithNotDefinedSelected() {
        return productWithNotDefinedSelected;
    }

    @Observer(value = "ProductChanged", create = false)
    public void updateProductsWithNotDefined() {
        allProductsWithNotDefined = null;
    }

    /**
     * Identical query and keying to allGroupRoles, outjected under a second name so two tables can
     * each hold their own selection.
     */
    @Factory(value = "projectRoles")
    public List<GroupRole> getProjectRoles() {
        projectRoles = em.createNamedQuery("GroupRole.findByGroup").setParameter("grpId", project.getGrp().getId()).getResultList();
        return projectRoles;
    }

    public GroupRole getProjectRoleSelected() {
        return projectRoleSelected;
    }

    @Observer(value = "GroupRoleChanged", create = false)
    public void updateProjectRoles() {
        projectRoles = null;
    }

    /**
     * Passes true for both of the first two flags and takes only the recurrent manager's dismissed
     * toggle. The final-state flag is therefore fixed for this list.
     */
    @Factory(value = "allRecurrentItemStates")
    public List<ItemState> getAllRecurrentItemStates() {
        allRecurrentItemStates = utilities.getCurrentItemsOfProject(project.getId(),
                true,
                true,
                recurrentItemManagerState.isShowDismissedItems());
        return allRecurrentItemStates;
    }

    public ItemState getRecurrentItemStateSelected() {
        return recurrentItemStateSelected;
    }

    @Observer(value = "ItemChanged", create = false)
    public void updateRecurrentItems() {
        allRecurrentItemStates = null;
    }

    /**
     * Keyed by getMethodology, so a methodology chosen through the selection wins over the
     * project's own.
     */
    @Factory(value = "allRoles")
    public List<Role> getAllRoles() {
        allRoles = em.createNamedQuery("Role.findByMethodologyOrderedByName").setParameter("methodologyId", getMethodology().getId()).getResultList();
        return allRoles;
    }

    public Role getRoleSelected() {
        return roleSelected;
    }

    @Observer(value = "RoleChanged", create = false)
    public void updateRoles() {
        allRoles = null;
    }

    /**
     * Needs a positive person id. It lists item roles with an active assignment for that person in
     * the current project. There is no paired selection field.
     */
    @Factory(value = "personAssignments")
    public List<ItemRole> getPersonAssignments() {
        if (idOK(personSelection.getPersonId())) {
            personAssignments = em.createNamedQuery("ItemRole.findWithActiveAssignmentByPersonAndProject")
                    .setParameter("personId", personSelection.getPersonId())
                    .setParameter("projectId", project.getId()).getResultList();
        }
        return personAssignments;
    }

    @Observer(value = "ItemRoleChanged", create = false)
    public void updatePersonAssignments() {
        personAssignments = null;
    }

    /**
     * Keyed by getMethodology and ordered by the lanes' order.
     */
    @Factory(value = "allLanes")
    public List<Lane> getAllLanes() {
        allLanes = em.createNamedQuery("Lane.findByMethodologyOrderedByOrder").setParameter("methodologyId", getMethodology().getId()).getResultList();
        return allLanes;
    }

    public Lane getLaneSelected() {
        return laneSelected;
    }

    @Observer(value = "LaneChanged", create = false)
    public void updateLanes() {
        allLanes = null;
    }

    /**
     * Keyed directly by the selected lane id, not through getLane, so it follows the selection
     * even after getLane has cached a lane.
     */
    @Factory(value = "allStates")
    public List<State> getAllStates() {
        if (idOK(laneSelection.getLaneId())) {
            allStates = em.createNamedQuery("State.findByLaneOrderedByOrder").setParameter("laneId", laneSelection.getLaneId()).getResultList();
        }
        return allStates;
    }

    public State getStateSelected() {
        return stateSelected;
    }

    @Observer(value = "StateChanged", create = false)
    public void updateStates() {
        allStates = null;
    }

    /**
     * Builds a fresh list on each call, with built-in reports first and then the project's own.
     * Built-ins therefore always head the table.
     */
    @Factory(value = "allReports")
    public List<Report> getAllReports() {
        allReports = new ArrayList<Report>();
        allReports.addAll(em.createNamedQuery("Report.findBuiltIn").getResultList());
        allReports.addAll(em.createNamedQuery("Report.findByProject").setParameter("projectId", project.getId()).getResultList());
        return allReports;
    }

    public Report getReportSelected() {
        return reportSelected;
    }

    @Observer(value = "ReportChanged", create = false)
    public void updateReports() {
        allReports = null;
    }

    @Factory(value = "allTags")
    public List<Tag> getAllTags() {
        allTags = em.createNamedQuery("Tag.findByMethodologyOrderedByName").setParameter("methodologyId", getMethodology().getId()).getResultList();
        return allTags;
    }

    public Tag getTagSelected() {
        return tagSelected;
    }

    @Observer(value = "TagChanged", create = false)
    public void updateTags() {
        allTags = null;
    }

    /**
     * Lists the versions of the selected product, keeping the earlier list when no valid product
     * id is set.
     */
    @Factory(value = "versionsByProduct")
    public List<Version> getVersionsByProduct() {
        if (idOK(productSelection.getProductId())) {
            versionsByProduct = em.createNamedQuery("Version.findByProduct").setParameter("productId", productSelection.getProductId()).getResultList();
        }
        return versionsByProduct;
    }

    public Version getVersionByProductSelected() {
        return versionByProductSelected;
    }

    @Observer(value = "VersionChanged", create = false)
    public void updateVersions() {
        versionsByProduct = null;
    }

    /**
     * Same guard and query as versionsByProduct, plus the placeholder version appended when the
     * product has at least one version. With no valid product id, the previous list is returned
     * untouched, placeholder included.
     */
    @Factory(value = "versionsByProductWithNotDefined")
    public List<Version> getVersionsByProductWithNotDefined() {
        if (idOK(productSelection.getProductId())) {
            versionsByProductWithNotDefined = em.createNamedQuery("Version.findByProduct").setParameter("productId", productSelection.getProductId()).getResultList();
            if (versionsByProductWithNotDefined == null){
                versionsByProductWithNotDefined = new LinkedList<Version>();
            }
            else{
                if (!versionsByProductWithNotDefined.isEmpty()){
                    versionsByProductWithNotDefined.add(getNoVersion());
                }
            }
        }
        return versionsByProductWithNotDefined;
    }

    public Version getVersionByProductWithNotDefinedSelected() {
        return versionByProductWithNotDefinedSelected;
    }

    @Observer(value = "VersionChanged", create = false)
    public void updateVersionsWithNotDefined() {
        versionsByProductWithNotDefined = null;
    }

    /**
     * Reloads by id on every call while the id is valid. With no valid id, it returns the last
     * Version found on this instance, or null.
     */
    @Factory(value = "version")
    public Version getVersion() {
        if (idOK(versionSelection.getVersionId())) {
            version = em.find(Version.class, versionSelection.getVersionId());
        }
        return version;
    }

    /**
     * Loads the request through getClientRequest and asks Utilities for its last state. Both
     * methods test the same id, so a valid id always refreshes both.
     */
    @Factory(value = "clientRequestState")
    public ClientRequestState getClientRequestState() {
        if (idOK(crSelection.getClientRequestId())) {
            crs = utilities.getLastState(getClientRequest());
        }
        return crs;
    }

    /**
     * Finds the request by the selected id, keeping the previous one otherwise.
     */
    @Factory(value = "clientRequest")
    public ClientRequest getClientRequest() {
        if (idOK(crSelection.getClientRequestId())) {
            cr = em.find(ClientRequest.class, crSelection.getClientRequestId());
        }
        return cr;
    }

    /**
     * Finds the client by the selected id; client-keyed lists above use the same selection.
     */
    @Factory(value = "client")
    public Client getClient() {
        if (idOK(clientSelection.getClientId())) {
            client = em.find(Client.class, clientSelection.getClientId());
        }
        return client;
    }

    /**
     * Finds the item entity by the selected id, while itemState below loads its latest state.
     */
    @Factory(value = "item")
    public Item getItem() {
        if (idOK(itemSelection.getItemId())) {
            item = em.find(Item.class, itemSelection.getItemId());
        }
        return item;
    }

    /**
     * Uses getSingleResult, which in JPA throws when the query finds no row or more than one. A
     * valid item id therefore yields a state or an exception, never null.
     */
    @Factory(value = "itemState")
    public ItemState getItemState() {
        if (idOK(itemSelection.getItemId())) {
            itemState = (ItemState) em.createNamedQuery("ItemState.findLatestByItem").setParameter("itemId", itemSelection.getItemId()).getSingleResult();
        }
        return itemState;
    }

    /**
     * Reads the product id once into a local and finds the product when that id is positive.
     */
    @Factory(value = "product")
    public Product getProduct() {
        Long productId = productSelection.getProductId();
        if (idOK(productId)) {
            product = em.find(Product.class, productId);
        }
        return product;
    }

    /**
     * Resolved once per instance. Any non-null methodology id goes to em.find; otherwise the
     * project's methodology is taken. Later calls return the cached value even if the selection
     * changes within the request.
     */
    @Factory(value = "methodology")
    public Methodology getMethodology() {
        if (methodology == null) {
            if (methodologySelection.getMethodologyId() != null) {
                methodology = em.find(Methodology.class, methodologySelection.getMethodologyId());
            } else {
                methodology = project.getMethodology();
            }
        }
        return methodology;
    }

    /**
     * Cached like the methodology, but with no fallback. With no lane id selected it stays null
     * and is looked up again on the next call.
     */
    @Factory(value = "lane")
    public Lane getLane() {
        if (lane == null) {
            if (laneSelection.getLaneId() != null) {
                lane = em.find(Lane.class, laneSelection.getLaneId());
            }
        }
        return lane;
    }

    /**
     * Finds the person by the selected id, keeping the previous person when the id is missing or
     * not positive.
     */
    @Factory(value = "selectedPerson")
    public Person getSelectedPerson() {
        Long selectedPersonId = personSelection.getPersonId();
        if (idOK(personSelection.getPersonId())) {
            selectedPerson = em.find(Person.class, selectedPersonId);
        }
        return selectedPerson;
    }

    /**
     * Finds the state by the selected id; assignmentsByState uses the same selection.
     */
    @Factory(value = "state")
    public State getState() {
        if (idOK(stateSelection.getStateId())) {
            state = em.find(State.class, stateSelection.getStateId());
        }
        return state;
    }
    //------- Item Counts ---------------

    private Map<Version, ItemCount> itemCountByVersion = null;

    /**
     * Product id the version map was built for. It is 0 when the map was built for a null version
     * or for a version without a product.
     */
    private long itemCountProductId;

    /**
     * Returned for any version or product missing from the maps: null project and all six figures
     * zero. It is one shared static object, so a change made through it would show up in every
     * later miss, on every instance.
     */
    private final static ItemCount EMPTY_ITEM_COUNT = new ItemCount(null, 0, 0, 0, 0, 0, 0);

    // the dummy version (id = -1) stands for items that don't have a version defined
    private Version noVersion = null;

    /**
     * Built once per instance, so the null-version rows of all five queries map to the same key
     * object and merge into one entry. Its label is read from the messages map under
     * version_undefined.
     */
    private Version getNoVersion() {
        if (noVersion == null) {
            noVersion = new Version(-1L, messages.get("version_undefined"));
        }
        return noVersion;
    }

    /**
     * Builds a map from Version to ItemCount covering every version of one product, then answers
     * from it. The build happens on first use, or when asked about a version of another product.
     * Five queries feed the map in order: final counts create entries, non-final counts fill
     * pending and add estimates, actuals are set, then default and specific costs are added. The
     * item and hour maxima are reset with it so bar widths follow the new product.
     */
    public ItemCount getItemCount(Version version) {
        // rebuilt when a version of another product is asked (a page may list several products)
        if (itemCountByVersion == null || version != null && version.getProduct() != null && version.getProduct().getId() != itemCountProductId) {
            itemCountByVersion = new HashMap<Version, ItemCount>();
            itemCountProductId = version != null && version.getProduct() != null ? version.getProduct().getId() : 0;
            // Both maxima are derived from this map's values, so they are cleared here and
            // recomputed lazily by the width methods.
            maxProductItems = null;
            maxProductHours = null;
            // With a null version the new map stays empty, so every lookup yields
            // EMPTY_ITEM_COUNT.
            if (version != null) {
                if (version.getProduct() != null) {
                    // Each row of the final-count query holds the version id, the final item
                    // count, and remaining and maximum estimates that may be null. A null version
                    // id files the row under the placeholder version.
                    List<Object[]> results = em.createNamedQuery("Product.getFinalItemCountByVersion").setParameter("productId", version.getProduct().getId()).getResultList();
                    for (Object[] result : results) {
                        Long versionId = (Long) result[0];
                        long countFinal = (Long) result[1];
                        Double remainingETCs = (Double) result[2];
                        Double maxETCs = (Double) result[3];
                        Version v;
                        if (versionId == null) {
                            v = getNoVersion();
                        } else {
                            v = em.find(Version.class, versionId);
                        }
                        // Entries start here with the final count only; null estimates become 0.0
                        // and the other figures are zero.
                        itemCountByVersion.put(v, new ItemCount(project, 0, countFinal, 0,
                                remainingETCs != null ? remainingETCs : 0.0,
                                maxETCs != null ? maxETCs : 0.0,
                                0));
                    }
                    // Non-final rows either create an entry or complete the one from the final
                    // pass. Pending is set, and estimates are added to those already stored. For
                    // example, a remaining estimate of 4.0 from final items plus 6.0 from
                    // non-final items gives 10.0.
                    results = em.createNamedQuery("Product.getNonFinalItemCountByVersion").setParameter("productId", version.getProduct().getId()).getResultList();
                    for (Object[] result : results) {
                        Long versionId = (Long) result[0];
                        long countNonFinal = (Long) result[1];
                        Double remainingETCs = (Double) result[2];
                        Double maxETCs = (Double) result[3];
                        Version v;
                        if (versionId == null) {
                            v = getNoVersion();
                        } else {
                            v = em.find(Version.class, versionId);
                        }
                        ItemCount itemCount = itemCountByVersion.get(v);
                        if (itemCount == null) {
                            itemCountByVersion.put(v, new ItemCount(project, countNonFinal, 0, 0,
                                    remainingETCs != null ? remainingETCs : 0.0,
                                    maxETCs != null ? maxETCs : 0.0,
                                    0));
                        } else {
                            // Pending is assigned rather than added, so only one non-final row per
                            // version counts; a second row would overwrite the first.
                            itemCount.setPending(countNonFinal);
                            if (remainingETCs != null) {
                                itemCount.setTotalRemainingETC(itemCount.getTotalRemainingETC() + remainingETCs);
                            }
                            if (maxETCs != null) {
                                itemCount.setTotalMaxETC(itemCount.getTotalMaxETC() + maxETCs);
                            }
                        }
                    }
                    // Actuals are set rather than added, so a later row for the same version
                    // replaces an earlier one; a null becomes 0.0.
                    results = em.createNamedQuery("Product.getActualsByVersion").setParameter("productId", version.getProduct().getId()).getResultList();
                    for (Object[] result : results) {
                        Long versionId = (Long) result[0];
                        Double actuals = (Double) result[1];
                        Version v;
                        if (versionId == null) {
                            v = getNoVersion();
                        } else {
                            v = em.find(Version.class, versionId);
                        }
                        ItemCount itemCount = itemCountByVersion.get(v);
                        if (itemCount == null) {
                            itemCountByVersion.put(v, new ItemCount(project, 0, 0, actuals != null ? actuals : 0.0, 0.0, 0.0, 0.0));
                        } else {
                            itemCount.setTotalActuals(actuals != null ? actuals : 0.0);
                        }
                    }
                    // Default costs are hourly cost times hours and are added onto the entry, so
                    // 50.0 per hour for 8.0 hours adds 400.0. Multiplying the two Double values
                    // unboxes them, so a null in either column throws.
                    results = em.createNamedQuery("Version.getDefaultCosts").setParameter("productId", version.getProduct().getId()).getResultList();
                    for (Object[] result : results) {
                        Long versionId = (Long) result[0];
                        Double hourlyCost = (Double) result[1];
                        Double nbrHours = (Double) result[2];
                        Version v;
                        if (versionId == null) {
                            v = getNoVersion();
                        } else {
                            v = em.find(Version.class, versionId);
                        }
                        ItemCount itemCount = itemCountByVersion.get(v);
                        Double cost = hourlyCost * nbrHours;
                        if (itemCount == null) {
                            itemCountByVersion.put(v, new ItemCount(project, 0, 0, 0.0, 0.0, 0.0, cost));
                        } else {
                            itemCount.setCost(itemCount.getCost() + cost);
                        }
                    }
                    // Specific costs go through the same arithmetic and are added on top of the
                    // default costs, so both kinds add up in one cost figure.
                    results = em.createNamedQuery("Version.getSpecificCosts").setParameter("productId", version.getProduct().getId()).getResultList();
                    for (Object[] result : results) {
                        Long versionId = (Long) result[0];
                        Double hourlyCost = (Double) result[1];
                        Double nbrHours = (Double) result[2];
                        Version v;
                        if (versionId == null) {
                            v = getNoVersion();
                        } else {
                            v = em.find(Version.class, versionId);
                        }
                        ItemCount itemCount = itemCountByVersion.get(v);
                        Double cost = hourlyCost * nbrHours;
                        if (itemCount == null) {
                            itemCountByVersion.put(v, new ItemCount(project, 0, 0, 0.0, 0.0, 0.0, cost));
                        } else {
                            itemCount.setCost(itemCount.getCost() + cost);
                        }
                    }
                }
            }
        }
        // HashMap accepts a null key, so a null version simply misses here and returns
        // EMPTY_ITEM_COUNT.
        ItemCount ic = itemCountByVersion.get(version);
        if (ic == null) {
            ic = EMPTY_ITEM_COUNT;
        }
        return ic;
    }
    /**
     * Largest item total among entries of the current version map; null means it has not been
     * computed since the last rebuild.
     */
    private Long maxProductItems = null;

    /**
     * Scales a bar for the version against the version with the most items. With maxWidth 200, 3
     * items and a largest of 7, this gives 600 / 7, which long division truncates to 85 before
     * rounding. getItemCount runs first, so the map and any reset maximum are current. When every
     * entry has zero items, the full width is returned.
     */
    public int getItemProgressWidth(Version version, int maxWidth) {
        ItemCount itemCount = getItemCount(version);
        if (maxProductItems == null) {
            maxProductItems = 0L;
            for (ItemCount ic : itemCountByVersion.values()) {
                if (ic.getTotalItems() > maxProductItems) {
                    maxProductItems = ic.getTotalItems();
                }
            }
        }
        long totalItems;
        if (itemCount != null) {
            totalItems = itemCount.getTotalItems();
        } else {
            totalItems = 0;
        }
        int width;
        if (maxProductItems != 0) {
            width = Math.round(maxWidth * totalItems / maxProductItems);
        } else {
            width = maxWidth;
        }
        return width;
    }
    /**
     * Largest hour figure in the version map, taking each entry's hours and its maximum estimate
     * into account; reset on every rebuild.
     */
    private Double maxProductHours = null;

    /**
     * Uses the larger of logged hours and maximum estimate, both for the bar and for the scale, so
     * a version estimated above its hours is drawn by its estimate. For example, hours 30, maximum
     * estimate 45, a largest of 90 and width 100 give round(4500 / 90) = 50.
     */
    public int getHourProgressWidth(Version version, int maxWidth) {
        ItemCount itemCount = getItemCount(version);
        if (maxProductHours == null) {
            maxProductHours = 0.0D;
            for (ItemCount ic : itemCountByVersion.values()) {
                if (ic.getTotalHours() > maxProductHours) {
                    maxProductHours = ic.getTotalHours();
                }
                if (ic.getTotalMaxETC() > maxProductHours) {
                    maxProductHours = ic.getTotalMaxETC();
                }
            }
        }
        double totalHours;
        if (itemCount != null) {
            totalHours = Math.max(itemCount.getTotalHours(), itemCount.getTotalMaxETC());
        } else {
            totalHours = 0;
        }
        int width;
        if (maxProductHours != 0) {
            // Floating-point division here keeps fractions until rounding, unlike the long
            // division in the item-width methods.
            width = (int) Math.round(maxWidth * totalHours / maxProductHours);
        } else {
            width = maxWidth;
        }
        return width;
    }

    /**
     * Product-level map covering the whole project, built on first use and never rebuilt on this
     * instance.
     */
    private Map<Product, ItemCount> itemCountByProduct = null;

    private Product noProduct = null;

    /**
     * Placeholder product that collects rows with a null product id. One instance per component
     * keeps those rows on a single map entry, and the same object is appended to
     * allProductsWithNotDefined.
     */
    private Product getNoProduct() {
        if (noProduct == null) {
            noProduct = new Product(-1L, messages.get("product_undefined"));
        }
        return noProduct;
    }

    /**
     * Runs the same five-pass aggregation as the version overload, but per product across the
     * current project. Final counts create entries, non-final counts set pending and add
     * estimates, actuals are set, and default and specific costs are added. A product absent from
     * every query returns EMPTY_ITEM_COUNT.
     */
    public ItemCount getItemCount(Product product) {
        if (itemCountByProduct == null) {
            itemCountByProduct = new HashMap<Product, ItemCount>();

            List<Object[]> results = em.createNamedQuery("Product.getFinalItemCountByProduct").setParameter("projectId", project.getId()).getResultList();
            for (Object[] result : results) {
                Long productId = (Long) result[0];
                long countFinal = (Long) result[1];
                Double remainingETCs = (Double) result[2];
                Double maxETCs = (Double) result[3];
                Product p;
                if (productId == null) {
                    p = getNoProduct();
                } else {
                    p = em.find(Product.class, productId);
                }
                itemCountByProduct.put(p, new ItemCount(project, 0, countFinal, 0,
                        remainingETCs != null ? remainingETCs : 0.0,
                        maxETCs != null ? maxETCs : 0.0,
                        0));
            }

            results = em.createNamedQuery("Product.getNonFinalItemCountByProduct").setParameter("projectId", project.getId()).getResultList();
            for (Object[] result : results) {
                Long productId = (Long) result[0];
                long countNonFinal = (Long) result[1];
                Double remainingETCs = (Double) result[2];
                Double maxETCs = (Double) result[3];
                Product p;
                if (productId == null) {
                    p = getNoProduct();
                } else {
                    p = em.find(Product.class, productId);
                }
                // Merges onto the entry from the final pass when there is one; the found product
                // is the same managed instance, so the lookup hits.
                ItemCount itemCount = itemCountByProduct.get(p);
                if (itemCount == null) {
                    itemCountByProduct.put(p, new ItemCount(project, countNonFinal, 0, 0,
                            remainingETCs != null ? remainingETCs : 0.0,
                            maxETCs != null ? maxETCs : 0.0,
                            0));
                } else {
                    itemCount.setPending(countNonFinal);
                    if (remainingETCs != null) {
                        itemCount.setTotalRemainingETC(itemCount.getTotalRemainingETC() + remainingETCs);
                    }
                    if (maxETCs != null) {
                        itemCount.setTotalMaxETC(itemCount.getTotalMaxETC() + maxETCs);
                    }
                }
            }

            results = em.createNamedQuery("Product.getActualsByProduct").setParameter("projectId", project.getId()).getResultList();
            for (Object[] result : results) {
                Long productId = (Long) result[0];
                Double actuals = (Double) result[1];
                Product p;
                if (productId == null) {
                    p = getNoProduct();
                } else {
                    p = em.find(Product.class, productId);
                }
                ItemCount itemCount = itemCountByProduct.get(p);
                if (itemCount == null) {
                    itemCountByProduct.put(p, new ItemCount(project, 0, 0, actuals != null ? actuals : 0.0, 0.0, 0.0, 0.0));
                } else {
                    // Assigned, not added, as in the version aggregation; a null becomes 0.0.
                    itemCount.setTotalActuals(actuals != null ? actuals : 0.0);
                }
            }

            results = em.createNamedQuery("Product.getDefaultCosts").setParameter("projectId", project.getId()).getResultList();
            for (Object[] result : results) {
                Long productId = (Long) result[0];
                Double hourlyCost = (Double) result[1];
                Double nbrHours = (Double) result[2];
                Product p;
                if (productId == null) {
                    p = getNoProduct();
                } else {
                    p = em.find(Product.class, productId);
                }
                ItemCount itemCount = itemCountByProduct.get(p);
                // Cost is hourly cost times hours, as in the version aggregation; a null in either
                // column throws on unboxing.
                Double cost = hourlyCost * nbrHours;
                if (itemCount == null) {
                    itemCountByProduct.put(p, new ItemCount(project, 0, 0, 0.0, 0.0, 0.0, cost));
                } else {
                    itemCount.setCost(itemCount.getCost() + cost);
                }
            }

            results = em.createNamedQuery("Product.getSpecificCosts").setParameter("projectId", project.getId()).getResultList();
            for (Object[] result : results) {
                Long productId = (Long) result[0];
                Double hourlyCost = (Double) result[1];
                Double nbrHours = (Double) result[2];
                Product p;
                if (productId == null) {
                    p = getNoProduct();
                } else {
                    p = em.find(Product.class, productId);
                }
                ItemCount itemCount = itemCountByProduct.get(p);
                Double cost = hourlyCost * nbrHours;
                if (itemCount == null) {
                    itemCountByProduct.put(p, new ItemCount(project, 0, 0, 0.0, 0.0, 0.0, cost));
                } else {
                    itemCount.setCost(itemCount.getCost() + cost);
                }
            }
        }
        ItemCount ic = itemCountByProduct.get(product);
        if (ic == null) {
            ic = EMPTY_ITEM_COUNT;
        }
        return ic;
    }
    /**
     * Largest item total across products, computed once per instance like the product map itself.
     */
    private Long maxProjectItems = null;

    /**
     * Same scaling as the version overload, but against all products of the project. For example,
     * 12 items with a largest of 40 and maxWidth 100 give 1200 / 40 = 30. Zero items everywhere
     * returns the full width.
     */
    public int getItemProgressWidth(Product product, int maxWidth) {
        ItemCount itemCount = getItemCount(product);
        if (maxProjectItems == null) {
            maxProjectItems = 0L;
            for (ItemCount ic : itemCountByProduct.values()) {
                if (ic.getTotalItems() > maxProjectItems) {
                    maxProjectItems = ic.getTotalItems();
                }
            }
        }
        long totalItems;
        if (itemCount != null) {
            totalItems = itemCount.getTotalItems();
        } else {
            totalItems = 0;
        }
        int width;
        if (maxProjectItems != 0) {
            width = Math.round(maxWidth * totalItems / maxProjectItems);
        } else {
            width = maxWidth;
        }
        return width;
    }
    /**
     * Largest logged-hour total across products, computed once per instance.
     */
    private Double maxProjectHours = null;

    /**
     * Unlike the version overload, this uses logged hours only, without the maximum estimate, for
     * both the bar and the scale. For example, 20 hours against a largest of 80 with maxWidth 120
     * gives 30.
     */
    public int getHourProgressWidth(Product product, int maxWidth) {
        ItemCount itemCount = getItemCount(product);
        if (maxProjectHours == null) {
            maxProjectHours = 0.0D;
            for (ItemCount ic : itemCountByProduct.values()) {
                if (ic.getTotalHours() > maxProjectHours) {
                    maxProjectHours = ic.getTotalHours();
                }
            }
        }
        double totalHours;
        if (itemCount != null) {
            totalHours = itemCount.getTotalHours();
        } else {
            totalHours = 0;
        }
        int width;
        if (maxProjectHours != 0) {
            width = (int) Math.round(maxWidth * totalHours / maxProjectHours);
        } else {
            width = maxWidth;
        }
        return width;
    }

    @Remove
    @Destroy
    public void remove() {
    }
}
