/*
 * Keeps a per-person, per-project choice of up to three sort levels for a table; each level holds
 * a label and one of ASCENDING, DESCENDING or UNSORTED. init() loads saved NonRecSortingOption
 * rows into the three SortOption fields, and the page edits those options using the filtered label
 * lists. sortTable() rewrites the saved rows and rebuilds priorityList: the active column ids in
 * level order, with the short-name column always appended last. updateAvailableColumns limits the
 * choices to the visible columns and shifts the remaining levels up, so no empty level sits above
 * a filled one.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.NonRecSortingOption;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.vo.SortOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Stateful
@Name("sortingBean")
@Scope(ScopeType.CONVERSATION)
public class SortingBeanImpl implements SortingBean {

	/**
	 * Shared by all instances and returned directly by getSortDirectionItems, so every caller
	 * receives this same static list.
	 */
	private static final List<String> directions = new ArrayList<String>();
	/**
	 * LinkedHashMap keeps insertion order, so filter() offers labels in the order they are put
	 * below. The keys are both what the user picks and what gets saved as an option's name; the
	 * values are the column ids placed in priorityList.
	 */
	private static final Map<String, String> labelsAndColumnIds = new LinkedHashMap<String, String>();
	
	static {
		// Internal direction names
		directions.add("ASCENDING");
		directions.add("DESCENDING");
		directions.add("UNSORTED");
		
		// Sort labels mapped to the column ids of the result set
		labelsAndColumnIds.put("Short name", 	"nrshortName");
		labelsAndColumnIds.put("Name", 			"nrname");
		labelsAndColumnIds.put("Type", 			"nrtype");
		labelsAndColumnIds.put("State", 		"nrstate");
		labelsAndColumnIds.put("Priority", 		"nrpriority");
		labelsAndColumnIds.put("Value", 		"nrvalue");
		labelsAndColumnIds.put("ETC", 			"nretc");
		labelsAndColumnIds.put("Product or Version",  		"nrproductOrVersion");
	}
	
	private SortOption firstSortOption;

	private SortOption secondSortOption;
	
	private SortOption thirdSortOption;
	
	// not null if set!
	private List<String> availableColumnLabels;
	
	// for permissions
	@In(create=true)
	private MyPermissionResolver permission;

	
	// for persisting sorting options
	@In protected EntityManager em;
	/**
	 * Project and person scope both the query that loads saved options and every row that
	 * persistSortingOption writes.
	 */
	@In private Project project;
	@In private Person person;

	/**
	 * Rebuilt from scratch by updatePriorityList at the end of init and after each sortTable.
	 */
	private List<String> priorityList;
	
	/**
	 * Runs when Seam creates the component. Saved rows fill the levels in the order the named
	 * query returns them, and any level without a row gets a null label and UNSORTED. For example,
	 * with two saved rows the first two levels take them and the third is unsorted. Rows beyond
	 * the third are ignored.
	 */
	@Create
	public void init() {
		
		List<NonRecSortingOption> sortingOptions = getSortingOptions();
		if(sortingOptions == null || sortingOptions.size() < 1) {
			firstSortOption = new SortOption(null, "UNSORTED");
			secondSortOption = new SortOption(null, "UNSORTED");
			thirdSortOption = new SortOption(null, "UNSORTED");
			
		} else {
			firstSortOption = getSortOption(sortingOptions.get(0));
			
			if(sortingOptions.size() >= 2) {
				secondSortOption = getSortOption(sortingOptions.get(1));
				
				if(sortingOptions.size() >= 3) {
					thirdSortOption = getSortOption(sortingOptions.get(2));
				} else {
					thirdSortOption = new SortOption(null, "UNSORTED");
				}
			} else {
				secondSortOption = new SortOption(null, "UNSORTED");
				thirdSortOption = new SortOption(null, "UNSORTED");
			}
		}
		
		updatePriorityList();
	}
	
	
	
	@SuppressWarnings("unchecked")
	private List<NonRecSortingOption> getSortingOptions(){
		return em.createNamedQuery("NonRecSortingOption.findByProjectAndByPerson").setParameter("personId", person.getId()).setParameter("projectId", project.getId()).getResultList();
	}
	
	private SortOption getSortOption(NonRecSortingOption nrso) {
		// Saved rows hold only a boolean, so a loaded option is always ASCENDING or DESCENDING,
		// never UNSORTED.
		return new SortOption(nrso.getName(), nrso.isAscending() ? "ASCENDING" : "DESCENDING");
	}
	
	// default sorting
	private String getDefaultSortLabel() {
		return "Short name";
	}
	private String getDefaultSortColumnId() {
		return "nrshortName";
	}
	
	public List<String> getSortDirectionItems() {
		return directions;
	}

	public SortOption getFirstSortOption() {
		return firstSortOption;
	}

	/**
	 * Builds a fresh list on every call, so callers may remove items without touching the static
	 * map. It starts from all labels and drops the version label when the user lacks read
	 * permission on Version. Once updateAvailableColumns has stored a list, it also drops every
	 * label missing from that list.
	 */
	private List<String> filter() {
		List<String> sortItems = new ArrayList<String>(labelsAndColumnIds.keySet());
		
		if(!permission.hasPermission("Version", "read")) {
			sortItems.remove("Product or Version");
		}

		
		//filter based on available columns
		if(availableColumnLabels != null) {
			// Removal goes through the iterator because removing from the list while traversing it
			// would throw ConcurrentModificationException.
			Iterator<String> it = sortItems.iterator();
			while(it.hasNext()) {
				String columnName = it.next();
				if(!availableColumnLabels.contains(columnName)) {
					it.remove();
				}
			}
		}		
		
		return sortItems;
	}
	
	public List<String> getFirstSortItems() {
		return filter();
	}
	
	public SortOption getSecondSortOption() {
		return secondSortOption;
	}

	/**
	 * Level two may not repeat level one's label. For example, with Name chosen first, this
	 * returns filter() minus Name.
	 */
	public List<String> getSecondSortItems() {

		List<String> secondSortItems = filter();
		if(firstSortOption.getLabel() != null) {
			secondSortItems.remove(firstSortOption.getLabel());
		}
		
		return secondSortItems;
	}

	public SortOption getThirdSortOption() {
		return thirdSortOption;
	}

	public List<String> getThirdSortItems() {
		
		// Same rule one level deeper: labels already chosen for levels one and two are both
		// removed.
		List<String> thirdSortItems = filter();
		
		if(firstSortOption.getLabel() != null) {
			thirdSortItems.remove(firstSortOption.getLabel());
		}
		if(secondSortOption.getLabel() != null) {
			thirdSortItems.remove(secondSortOption.getLabel());
		}
		
		return thirdSortItems;
	}
	
	/**
	 * Replaces rather than updates. All saved rows for this person and project are deleted and
	 * flushed, then one row is written per level that has a label and a direction other than
	 * UNSORTED. Order numbers count only the saved levels: if level one is unsorted and level two
	 * is Name, Name is saved with order 1.
	 */
	private void persistSortingOptions() {
		
		// delete from database
		List<NonRecSortingOption> sortingOptions = getSortingOptions();
		for(NonRecSortingOption so : sortingOptions) {
			em.remove(so);
		}
		em.flush();
		
		int order = 1; 
		if(firstSortOption.getLabel() != null && !"UNSORTED".equals(firstSortOption.getDirection())) {
			persistSortingOption(firstSortOption, order++);
		}
		
		if(secondSortOption.getLabel() != null && !"UNSORTED".equals(secondSortOption.getDirection())) {
			persistSortingOption(secondSortOption, order++);
		}
		
		if(thirdSortOption.getLabel() != null && !"UNSORTED".equals(thirdSortOption.getDirection())) {
			// No increment here, since this is the last level.
			persistSortingOption(thirdSortOption, order);
		}
		
		em.flush();
	}
	
	private void persistSortingOption(SortOption so, int order) {
		NonRecSortingOption nrso = new NonRecSortingOption();
		// Only active options reach this method, so any direction other than ASCENDING is stored
		// as descending.
		nrso.setAscending("ASCENDING".equals(so.getDirection()));
		nrso.setName(so.getLabel());
		nrso.setOrder(order);
		nrso.setPerson(person);
		nrso.setProject(project);
		
		em.persist(nrso);
	}
	
	/**
	 * Persists first, then rebuilds priorityList from the same in-memory options, so the list
	 * matches what was just saved.
	 */
	public void sortTable() {
		persistSortingOptions();
		updatePriorityList();
	}
	
	/**
	 * Active levels contribute their column ids in level order; null labels and UNSORTED levels
	 * are skipped. For example, first Priority DESCENDING, second unsorted and third Name
	 * ASCENDING gives nrpriority, nrname, nrshortName.
	 */
	private void updatePriorityList() {
		// one extra hidden sort is always there: default sorting field (short name)
		priorityList = new LinkedList<String>();
		
		// update with selected values
		if(firstSortOption.getLabel() != null && !"UNSORTED".equals(firstSortOption.getDirection())) {
			priorityList.add(labelsAndColumnIds.get(firstSortOption.getLabel()));
		}
		if(secondSortOption.getLabel() != null && !"UNSORTED".equals(secondSortOption.getDirection())) {
			priorityList.add(labelsAndColumnIds.get(secondSortOption.getLabel()));
		}
		if(thirdSortOption.getLabel() != null && !"UNSORTED".equals(thirdSortOption.getDirection())) {
			priorityList.add(labelsAndColumnIds.get(thirdSortOption.getLabel()));
		}
		priorityList.add(getDefaultSortColumnId());
	}

	public List<String> getPriorityList() {
		return priorityList;
	}

	/**
	 * Compares the given name case-insensitively against the three chosen labels in level order,
	 * so a label used at two levels reports the first level's direction. The default label reports
	 * ASCENDING when no level uses it, matching the hidden trailing sort. Null or any other name
	 * gives UNSORTED.
	 */
	public String getDirection(String label) {
		String direction;
		if(label == null) {
			direction = "UNSORTED";
		} else if(label.equalsIgnoreCase(firstSortOption.getLabel())) {
			direction = firstSortOption.getDirection();
		} else if(label.equalsIgnoreCase(secondSortOption.getLabel())) {
			direction = secondSortOption.getDirection();
		} else if(label.equalsIgnoreCase(thirdSortOption.getLabel())) {
			direction = thirdSortOption.getDirection();
		} else if(label.equalsIgnoreCase(getDefaultSortLabel())) {
			direction = "ASCENDING";
		} else {
			direction = "UNSORTED";
		}
		return direction;
	}

	/**
	 * Stores the list for later filter() calls, clears every level whose label is not in it, and
	 * then compacts the levels so filled ones come first. For example, if only level one is
	 * cleared and levels two and three hold Name and Type, the result is Name, Type, unsorted. A
	 * null list throws NullPointerException as soon as any level has a label. Nothing is persisted
	 * and priorityList is not rebuilt here.
	 */
	public void updateAvailableColumns(List<String> columnLabels) {

		availableColumnLabels = columnLabels;
		
		if(firstSortOption.getLabel() != null && !columnLabels.contains(firstSortOption.getLabel())) {
			firstSortOption.setLabel(null);
			firstSortOption.setDirection("UNSORTED");
		}
		if(secondSortOption.getLabel() != null && !columnLabels.contains(secondSortOption.getLabel())) {
			secondSortOption.setLabel(null);
			secondSortOption.setDirection("UNSORTED");
		}
		if(thirdSortOption.getLabel() != null && !columnLabels.contains(thirdSortOption.getLabel())) {
			thirdSortOption.setLabel(null);
			thirdSortOption.setDirection("UNSORTED");
		}
		
		if(firstSortOption.getLabel() == null) {
			if(secondSortOption.getLabel() != null) {
				firstSortOption.setLabel(secondSortOption.getLabel());
				firstSortOption.setDirection(secondSortOption.getDirection());
				if(thirdSortOption.getLabel() != null) {
					secondSortOption.setLabel(thirdSortOption.getLabel());
					secondSortOption.setDirection(thirdSortOption.getDirection());
					thirdSortOption.setLabel(null);
					thirdSortOption.setDirection("UNSORTED");
				} else {
					secondSortOption.setLabel(null);
					secondSortOption.setDirection("UNSORTED");
				}
			} else if(thirdSortOption.getLabel() != null) {
				// Level two is empty in this branch, so level three moves straight up to level
				// one.
				firstSortOption.setLabel(thirdSortOption.getLabel());
				firstSortOption.setDirection(thirdSortOption.getDirection());
				thirdSortOption.setLabel(null);
				thirdSortOption.setDirection("UNSORTED");
			}
		}
		else if(secondSortOption.getLabel() == null) {
			if(thirdSortOption.getLabel() != null) {
				// Only level two is empty, so level three fills it.
				secondSortOption.setLabel(thirdSortOption.getLabel());
				secondSortOption.setDirection(thirdSortOption.getDirection());
				thirdSortOption.setLabel(null);
				thirdSortOption.setDirection("UNSORTED");
			}
		}
	}
	
	/**
	 * The body is empty. The annotations make this the removal method called when the
	 * conversation-scoped component is destroyed.
	 */
	@Remove
	@Destroy
	public void remove() {
		
	}

}
