/*
 * Keeps the selected tab and the list of columns shown for the injected person and project. The
 * column choice is stored as NonRecDisplayedColumn rows. init() runs on creation: it sets the tab
 * to "kanban" and loads the stored columns, or a six-column default when there are none. It then
 * passes them through setDisplayedColumns, which syncs the rows, keeps the list and informs
 * sortingBean. setColumnDisplayed changes only the in-memory list; rows follow once
 * setDisplayedColumns is called again.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.NonRecDisplayedColumn;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.util.HashMap;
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
@Name("projectTabState")
@Scope(ScopeType.CONVERSATION)
public class ProjectTabStateImpl implements ProjectTabState{

    @In
	protected EntityManager em;
	
	@In private Project project;
	
	@In private Person person;
	
	@In(create = true) private SortingBean sortingBean;

	private String selectedTab;

    private List<String> displayedColumns;
	
	public static final String SHORT_NAME_COLUMN = "Short name";
    public static final String NAME_COLUMN = "Name";
    public static final String TYPE_COLUMN = "Type";
    public static final String STATE_COLUMN = "State";
    public static final String PRIORITY_COLUMN = "Priority";
    public static final String VALUE_COLUMN = "Value";
    public static final String ETC_COLUMN = "ETC";
    public static final String DUE_DATE_COLUMN = "Due date";
    public static final String PRODUCT_OR_VERSION_COLUMN = "Product or Version";
    public static final String DESCRIPTION_COLUMN = "Description";
	public static final String COMMENT_COLUMN = "Comment";

    /**
     * Fixed order of every column name; getColumnNames returns this shared static list itself, not
     * a copy, so changes to it reach every instance.
     */
    private static final List<String> ALL_COLUMN_NAMES = new LinkedList<String>();
    static {
        ALL_COLUMN_NAMES.add(SHORT_NAME_COLUMN);
        ALL_COLUMN_NAMES.add(NAME_COLUMN);
        ALL_COLUMN_NAMES.add(TYPE_COLUMN);
        ALL_COLUMN_NAMES.add(STATE_COLUMN);
        ALL_COLUMN_NAMES.add(PRIORITY_COLUMN);
        ALL_COLUMN_NAMES.add(VALUE_COLUMN);
        ALL_COLUMN_NAMES.add(ETC_COLUMN);
        ALL_COLUMN_NAMES.add(DUE_DATE_COLUMN);
        ALL_COLUMN_NAMES.add(PRODUCT_OR_VERSION_COLUMN);
        ALL_COLUMN_NAMES.add(DESCRIPTION_COLUMN);
        ALL_COLUMN_NAMES.add(COMMENT_COLUMN);
    }

    @Create
	public void init(){
	    selectedTab = "kanban";
        List<NonRecDisplayedColumn> columns = em.createNamedQuery("NonRecDisplayedColumn.findByProjectAndByPerson")
                .setParameter("personId", person.getId())
                .setParameter("projectId", project.getId())
                .getResultList();
        List<String> initialDisplayedColumns = new LinkedList<String>();
        // No stored rows: the six defaults are used, and the setDisplayedColumns call below stores
        // them as rows.
        if (columns.isEmpty()){
            initialDisplayedColumns.add(SHORT_NAME_COLUMN);
            initialDisplayedColumns.add(NAME_COLUMN);
            initialDisplayedColumns.add(TYPE_COLUMN);
            initialDisplayedColumns.add(STATE_COLUMN);
            initialDisplayedColumns.add(ETC_COLUMN);
            initialDisplayedColumns.add(PRODUCT_OR_VERSION_COLUMN);
        } else {
            for (NonRecDisplayedColumn column : columns){
                initialDisplayedColumns.add(column.getName());
            }
        }
        // When rows were found, every name matches a stored row, so nothing is added or removed;
        // only the list and sortingBean are updated.
        setDisplayedColumns(initialDisplayedColumns);
	}
	
	public String getSelectedTab() {
		return selectedTab;
	}
	
	public void setSelectedTab(String selectedTab) {
		this.selectedTab = selectedTab;
	}

    public List<String> getColumnNames(){
        return ALL_COLUMN_NAMES;
    }

    public List<String> getDisplayedColumns() {
        return displayedColumns;
    }

    public void setDisplayedColumns(List<String> displayedColumns) {
        List<NonRecDisplayedColumn> columns = em.createNamedQuery("NonRecDisplayedColumn.findByProjectAndByPerson")
                .setParameter("personId", person.getId())
                .setParameter("projectId", project.getId())
                .getResultList();
        // Syncs stored rows with the new list. For example, stored {Name, Type} and new list
        // [Name, State] keeps the Name row, adds a State row and deletes the Type row. A name
        // listed twice is matched once and persisted again on its second appearance.
        if (columns.isEmpty()){
            for (String columnName : displayedColumns)
                addColumn(columnName);
        } else {
            // keep stored columns that are still displayed, add new ones and delete the rest
            Map<String, NonRecDisplayedColumn> existingColumnsMap = new HashMap<String, NonRecDisplayedColumn>();
            for (NonRecDisplayedColumn column : columns)
                existingColumnsMap.put(column.getName(), column);
            for (String columnName : displayedColumns){
                if (existingColumnsMap.remove(columnName) == null)
                    addColumn(columnName);
            }
            for (NonRecDisplayedColumn column : existingColumnsMap.values())
                em.remove(column);
        }
        // Flushed before the list is kept, so the row changes are written before sortingBean is
        // told.
        em.flush();
        // The caller's list is kept by reference; later setColumnDisplayed calls edit that same
        // list.
        this.displayedColumns = displayedColumns;
        sortingBean.updateAvailableColumns(displayedColumns);
    }

    private void addColumn(String columnName){
        NonRecDisplayedColumn column = new NonRecDisplayedColumn();
        column.setName(columnName);
        column.setProject(project);
        column.setPerson(person);
        em.persist(column);
    }

    public boolean isColumnDisplayed(String columnName){
        return displayedColumns.contains(columnName);
    }

    public void setColumnDisplayed(String columnName, boolean displayed){
        // Adding appends at the end only when the name is absent; removing a missing name changes
        // nothing.
        if (displayed){
            if (!isColumnDisplayed(columnName))
                displayedColumns.add(columnName);
        }
        else
            displayedColumns.remove(columnName);
    }

    @Remove
	@Destroy
	public void remove(){
	}
	
}
