/*
 * Conversation-scoped manager for the ItemActivityReport rows of the report held by
 * activityReportSelection. The form picks an item through getProjectItemStates, which fills
 * itemId, and updateItem then loads its ETC and recurrence flag. create and save attach the Item
 * by itemId, persist a new ItemState when the ETC was changed, refresh activityReportManager's
 * filtered reports and only then run the generic persist. Afterwards hasNoRole tells the page
 * whether the report's person lacks an active role on the item, so createRole or ignoreNoRole can
 * follow.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ActivityReport;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemRole;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Role;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateful;
import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Insert;
import org.jboss.seam.faces.FacesMessages;

@Stateful
@Name("itemActivityReportManager")
@Scope(ScopeType.CONVERSATION)
public class ItemActivityReportManagerAction 
	extends AbstractManager<ItemActivityReport>
	implements ItemActivityReportManager {

	// State
	@In
	private Project project;
	@In(create = true)
	private ActivityReportManager activityReportManager;

	private Date weekDay;
	private List<ItemState> allItems;
	private Long itemId;
	private String itemName;
	private Double previousETC;
	private Double newETC;
	private boolean recurrent = false;
	private Long roleId;

	private boolean hasNoRole;
	
	// Services
	@In(create = true) private Utilities utilities;
	@In(create = true) private PersonalUtilities personalUtilities;
	@In(create = true) private ActivityReportSelection activityReportSelection;
	@In(create = true) private Factories factories;
	@In private FacesMessages facesMessages;

	@Override
	public String getManagedEntityName() {
		return "ActivityReport";
	}

	public void updateAllItems() {
		// The named query is scoped to the injected project's id, and the result stays cached in
		// allItems until the next call.
		allItems = em.createNamedQuery("ItemState.findLatestNonDismissedByProject")
			.setParameter("projectId", project.getId()).getResultList();
	}
	
	public List<ItemState> getAllItems() {
		return allItems;
	}

	@Override
	protected ItemActivityReport newInstance() {
		ItemActivityReport inst = new ItemActivityReport();
		inst.setActivityreport(activityReportSelection.getActivityReport());
		updateAllItems();
		// Resets the form; an itemId of 0 is what create rejects as no selection.
		newETC = 0.0;
		previousETC = 0.0;
		itemId = 0L;
		return inst;
	}

	public Date getWeekDay() {
		// Lazily defaults to the first day of the selected report's week, so an activity report
		// must be selected before the first read.
		if(weekDay == null) weekDay = utilities.getFirstDayOf(activityReportSelection.getActivityReport().getWeek()).getTime();
		return weekDay;
	}

	public void setWeekDay(Date weekDay) {
		this.weekDay = weekDay;
	}

	@Override
	public void edit() {
		super.edit();
		// update then reads current's item to fill itemId, itemName and previousETC for the form.
		update();
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public void delete() {
		super.delete();
		activityReportManager.refreshFilteredActivityReports();
	}
	
	@Override
	public void save() {
		// itemId must not be null here, because JPA find rejects a null primary key with
		// IllegalArgumentException.
		current.setItem(em.find(Item.class, itemId));
		updateETCIfNecessary();
		activityReportManager.refreshFilteredActivityReports();
		super.save();
		// The role check runs on the saved item so the page can prompt for a missing role.
		updateHasNoRole(current.getItem());
	}
	
	@Override
	public void add() {
		super.add();
		update();
	}
	
	private void update() {
		if (current.getItem() != null) {
			setItemId(current.getItem().getId());
			ItemState is = utilities.getLastState(current.getItem());
			// Example: a latest state with short name B-12 and name Login gives [B-12] Login.
			setItemName("[" + is.getShortName() + "] " + is.getName());
			previousETC = is.getEtc();
			newETC = previousETC;
		} else {
			setItemId(null);
			setItemName(null);
		}
	}
	
	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	public boolean getHasNoRole() {
		return hasNoRole;
	}
	
	private void updateETCIfNecessary() {
		// Update ETC if necessary
		ItemState is = utilities.getLastState(current.getItem());
		// Example: with a latest ETC of 8.0 and a newETC of 5.0, it persists a copy of the state
		// with ETC 5.0 and the report's person, adds Updated ETC when no comment was copied, then
		// raises ItemChanged. A null or equal newETC writes nothing.
		if (newETC != null && newETC.doubleValue() != is.getEtc()) {
			ItemState newItemState = personalUtilities.createItemState(is);
			if (newItemState.getComment() == null) {
				newItemState.setComment("Updated ETC");
			}
			newItemState.setEtc(newETC);
			newItemState.setPerson(activityReportSelection.getActivityReport().getPerson());
			em.persist(newItemState);
			events.raiseEvent("ItemChanged");
		}
	}

	@Override
	@Insert(ActivityReport.class)
	public void create() {
		// Rejects null or non-positive ids, including the 0 set by newInstance, with a warning and
		// without persisting anything.
		if (itemId == null || itemId <= 0) {
			facesMessages.addFromResourceBundle(FacesMessage.SEVERITY_WARN, "message_selectWorkItemWithAutocomplete");
			return;
		}
		Item item = em.find(Item.class, itemId);
		current.setItem(item);
		updateETCIfNecessary();
		activityReportManager.refreshFilteredActivityReports();
		super.create();
		updateHasNoRole(item);
	}
	
	private void updateHasNoRole(Item item) {
		if (item == null) {
			hasNoRole = false;
		} else {
			List<ItemRole> itemRoles = em.createNamedQuery("ItemRole.findActiveRolesByItemAndPerson")
			.setParameter("itemId", item.getId())
			.setParameter("personId", activityReportSelection.getPersonId()).getResultList();
			// True when the named query finds no active ItemRole for this item and the report's
			// person; a null item always gives false.
			hasNoRole = itemRoles == null || itemRoles.isEmpty();
		}
	}
	
	public void ignoreNoRole() {
		hasNoRole = false;
	}

	public void updateItem() {
		if (itemId != null && itemId > 0) {
			Item item = em.find(Item.class,itemId);
			ItemState is = utilities.getLastState(item);
			previousETC = is.getEtc();
			newETC = is.getEtc();
			recurrent = item.getType().isRecurrent();
		} else {
			// With no item chosen, both ETC values and recurrent go back to their empty defaults.
			previousETC = 0.0;
			newETC = 0.0;
			recurrent = false;
		}
	}

	public Double getPreviousETC() {
		return previousETC;
	}

	public void setPreviousETC(Double previousETC) {
		this.previousETC = previousETC;
	}

	@Override
	public ItemActivityReport getSelected() {
		return factories.getItemActivityReportSelected();
	}

	public boolean isRecurrent() {
		return recurrent;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public List<ItemState> getProjectItemStates(Object input) {
		// input must be a String; any other type throws ClassCastException.
		String prefix = (String) input;
		List<ItemState> itemStates;
		if (prefix == null || prefix.length() == 0) {
			itemStates = Collections.emptyList();
		} else {
			// Example: ab becomes %AB%, a pattern matching the text anywhere. An empty or null
			// prefix returns an empty list without querying.
			prefix = "%" + prefix.toUpperCase() + "%";
			itemStates = em
					.createNamedQuery("ItemState.findByAutocompleteAndProject")
					.setParameter("prefix", prefix)
					.setParameter("projectId", project.getId()).getResultList();
		}
		return itemStates;
	}

	public double getTotalHours() {
		double total = 0;
		// Sums nbrhours over the factories list, so an empty list, or no open report, gives 0.
		if (activityReportSelection.getActivityReport() == null) {
			return total;
		}
		for (ItemActivityReport iar : factories.getItemActivityReports()) {
			total += iar.getNbrhours();
		}
		return total;
	}

	public Double getNewETC() {
		return newETC;
	}

	public void setNewETC(Double newETC) {
		this.newETC = newETC;
	}

	public void createRole() {
		// Does nothing without a chosen role. Otherwise the new ItemRole links the report's
		// person, the item from itemId and the role, starts now with no end date set here, and
		// clears hasNoRole.
		if (roleId != null) {
			ItemRole ir = new ItemRole();
			ir.setPerson(em.find(Person.class, activityReportSelection.getPersonId()));
			ir.setItem(em.find(Item.class,itemId));
			ir.setRole(em.find(Role.class,roleId));
			ir.setStartDate(new Date());
			em.persist(ir);
			hasNoRole = false;
		}
	}
	
}
