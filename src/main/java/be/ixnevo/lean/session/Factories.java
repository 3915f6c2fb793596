/*
 * Declares the session's entity lists. For most entity kinds it offers a getter for a list, a
 * getter for the currently selected element and an update method, grouped by scope such as
 * project, version, client, item, person or product. Managers hand their getSelected to the
 * matching accessor, as GroupRoleManagerImpl does with getGroupRoleSelected. A later group returns
 * single current entities, another computes item counts and progress widths for a Version or a
 * Product, and remove ends the bean.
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
import be.ixnevo.lean.entity.Report;
import be.ixnevo.lean.entity.Role;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Tag;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.vo.ItemCount;

import java.util.List;

/*
 * This interface gathers all the Factories of the application.
 */
public interface Factories {

	/**
	 * No list getter takes arguments, so the scope of each list comes from state held by the
	 * implementation rather than from the caller.
	 */
	public List<Person> getAllPersonsByProject();
	
	public Person getPersonByProjectSelected();
	
	/**
	 * Update methods return nothing, so any change they make is seen only through the matching
	 * list and selected getters.
	 */
	public void updatePersonsByProject();

	public List<PersonInProject> getAllPersonsInProject();
	
	public PersonInProject getPersonInProjectSelected();
	
	public void updatePersonsInProject();

	public List<ActivityReport> getLatestActivityReports();
	
	public ActivityReport getActivityReportSelected();

	public void updateActivityReports();

	public List<Assignment> getAssignmentsByState();
	
	public Assignment getAssignmentSelected();
	
	/**
	 * Callers can also set the selection for assignments, categories and the project, version and
	 * client scoped client requests; the other kinds expose their selection read-only.
	 */
	public void setAssignmentSelected(Assignment assignment);

	public void updateAssignments();

	public List<ItemCategory> getAllCategoriesInProject();
	
	public ItemCategory getCategorySelected();
	
	public void setCategorySelected(ItemCategory itemCategory);
	
	public void updateItemCategories();

	
	public List<ClientEvent> getClientEventsByClient();

	public ClientEvent getClientEventSelected();
	
	public void updateClientEvents();

	public List<Client> getAllClients();
	
	public Client getClientSelected();
	
	public void updateClients();

	/**
	 * Declared without public, yet interface methods are implicitly public. Its elements are
	 * ClientRequest while the selection accessors below use ClientRequestState, so the selected
	 * value is not typed as one of these elements.
	 */
	List<ClientRequest> getAllClientRequestsInProject();

	public ClientRequestState getClientRequestInProjectSelected();
	
	public void setClientRequestInProjectSelected(ClientRequestState clientRequest);
	
	public void updateClientRequestsInProject();

	/**
	 * Client Request in version Selected in Item
	 */
	List<ClientRequestState> getAllClientRequestsInVersion();
	
	public ClientRequestState getClientRequestInVersionSelected();
	
	public void setClientRequestInVersionSelected(ClientRequestState clientRequest);
	
	public void updateClientRequestsInVersionForItem();

	/**
	 * Client Request in version Selected in ClientRequest
	 */
	public void updateClientRequestsInVersionForCR();
	
	public List<ClientRequestState> getClientRequestsByClient();

	public ClientRequestState getClientRequestByClientSelected();
	
	public void setClientRequestByClientSelected(ClientRequestState clientRequestState);
	
	public void updateClientRequestsByClient();

	public List<ClientRequestState> getClientRequestsByItem();

	public ClientRequestState getClientRequestByItemSelected();

	public void updateClientRequestsByItem();

	public List<GroupRole> getAllGroupRoles();

	public GroupRole getGroupRoleSelected();

	public void updateGroupRoles();

	/**
	 * The whole-item list has no selected accessor, unlike most groups.
	 */
	public List<ItemState> getAllItems();

	public void updateItems();
	
	public List<ItemState> getAllItemsByVersion();

	public ItemState getItemByVersionSelected(); 
	
	public void updateItemsByVersion();
	
	/**
	 * Item activity reports come in four lists: plain, by item, by person and by product, each
	 * with its own selection and update. ItemActivityReportManagerAction totals hours over the
	 * plain one.
	 */
	public List<ItemActivityReport> getItemActivityReports();

	public ItemActivityReport getItemActivityReportSelected();

	public void updateItemActivityReports();

	public List<ItemActivityReport> getItemActivityReportsByItem();

	public ItemActivityReport getItemActivityReportByItemSelected();

	public void updateItemActivityReportsByItem();

	public List<ItemActivityReport> getItemActivityReportsByPerson();

	public ItemActivityReport getItemActivityReportByPersonSelected();

	public void updateItemActivityReportsByPerson();
	
	public List<ItemActivityReport> getItemActivityReportsByProduct();

	public ItemActivityReport getItemActivityReportByProductSelected();

	public void updateItemActivityReportsByProduct();

	/**
	 * Dependencies are exposed in both directions, each with its own list, selection and update.
	 */
	public List<ItemDependancy> getAllItemDependanciesDependant();

	public ItemDependancy getItemDependancyDependantSelected();

	public void updateItemDependanciesDependant();

	public List<ItemDependancy> getAllItemDependanciesDependsOn();

	public ItemDependancy getItemDependancyDependsOnSelected();

	public void updateItemDependanciesDependsOn();

	public List<ItemRole> getAllItemRoles();

	public ItemRole getItemRoleSelected();

	public void updateItemRoles();

	public List<ItemRole> getItemRolesByPerson();

	public ItemRole getItemRoleByPersonSelected();

	public void updateItemRolesByPerson();

	public List<ItemTagState> getAllItemTags();
	
	public ItemTagState getItemTagSelected();
	
	public void updateItemTags();

	public List<ItemType> getAllItemTypes();

	public ItemType getItemTypeSelected();

	public void updateItemTypes();
	
	public List<ItemType> getAllRecurrentItemTypes();

	public ItemType getRecurrentItemTypeSelected();

	public void updateRecurrentItemTypes();

	/**
	 * Item states are split into non-recurrent and recurrent lists, as item types are, each with a
	 * separate selection and update.
	 */
	public List<ItemState> getAllNonRecurrentItemStates();

	public ItemState getNonRecurrentItemStateSelected();

	public void updateNonRecurrentItems();

	public List<PersonRole> getPersonRolesByPerson();

	public PersonRole getPersonRoleByPersonSelected();
	
	public void updatePersonRoles();

	public List<PersonCost> getPersonCostsByPerson();

	public PersonCost getPersonCostByPersonSelected();
	
	public void updatePersonCosts();

	public List<Product> getAllProducts();
	
	/**
	 * Takes the Product to test, unlike the argument-free accessors around it.
	 */
	public boolean productHasItems(Product product);

	public Product getProductSelected();

	public void updateProducts();

	/**
	 * A list parallel to the plain product and version groups, with its own selection and update,
	 * kept apart from getAllProducts and getVersionsByProduct.
	 */
	public List<Product> getAllProductsWithNotDefined();

	public Product getProductWithNotDefinedSelected();

	public void updateProductsWithNotDefined();

	public List<GroupRole> getProjectRoles();
	
	public GroupRole getProjectRoleSelected();
	
	public void updateProjectRoles();

	public List<ItemState> getAllRecurrentItemStates();

	public ItemState getRecurrentItemStateSelected();

	public void updateRecurrentItems();

	public List<Role> getAllRoles();

	public Role getRoleSelected();

	public void updateRoles();

	/**
	 * Returns ItemRole rows and has no selected accessor.
	 */
	public List<ItemRole> getPersonAssignments();

	public void updatePersonAssignments();

	public List<Lane> getAllLanes();
	
	public Lane getLaneSelected();
	
	public void updateLanes();
	
	public List<State> getAllStates();
	
	public State getStateSelected();
	
	public void updateStates();

	public List<Report> getAllReports();
	
	public Report getReportSelected();
	
	public void updateReports();
	
	public List<Tag> getAllTags();
	
	public Tag getTagSelected();
	
	public void updateTags();
	
	public List<Version> getVersionsByProduct();
	
	public Version getVersionByProductSelected();
	
	public void updateVersions();
	
	public List<Version> getVersionsByProductWithNotDefined();
	
	public Version getVersionByProductWithNotDefinedSelected();
	
	public void updateVersionsWithNotDefined();
	
	
	
	/**
	 * Entity Selected Factory
	 * 
	 */

	public Version getVersion();
	
	/**
	 * Single current entities, each returned with no argument; getClientRequestState and
	 * getClientRequest give two forms of the current client request.
	 */
	public ClientRequestState getClientRequestState();

	public ClientRequest getClientRequest();

	public Client getClient();

	public Item getItem();

	public ItemState getItemState();

	public Product getProduct();

	public Methodology getMethodology();

	public Lane getLane();

	/**
	 * Named with a Selected prefix, unlike the other single-entity getters.
	 */
	public Person getSelectedPerson();

	public State getState();
	
	/*
	 * Support Factory Methods to get Item Count and Progress Width
	 */
	public ItemCount getItemCount(Version version);

	/**
	 * getItemCount and the width methods are overloaded for Version and Product, so a literal null
	 * argument is ambiguous between the two overloads and does not compile without a cast.
	 */
	public int getItemProgressWidth(Version version, int maxWidth);

	public int getHourProgressWidth(Version version, int maxWidth);

	public ItemCount getItemCount(Product product);

	public int getItemProgressWidth(Product product, int maxWidth);

	public int getHourProgressWidth(Product product, int maxWidth);

	/*
	 * Bean lifecycle methods
	 */

	public void remove();
	
	
}
