/*
 * Conversation-scoped manager for a project's category tree. It builds on the inherited add, edit,
 * save and create flow. The parent is kept as parentId while editing and resolved to an entity
 * just before save or create, where a null id makes a root category. The selected category lives
 * in the shared factories component. Deletion removes a category together with all of its
 * descendants and announces "ItemCategoryChanged".
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemCategory;
import be.ixnevo.lean.entity.Project;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("categoriesInProjectManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class CategoriesInProjectManagerAction extends AbstractManager<ItemCategory> implements
        CategoriesInProjectManager {

    @In
    private Project project;

    private Long parentId;

    @In(create = true)
    private Factories factories;

    @Override
    public String getManagedEntityName() {
        return "ItemCategory";
    }

    @Override
    public List<ItemCategory> getRootCategories() {
        List<ItemCategory> roots = em.createNamedQuery("ItemCategory.findRootByProject").setParameter("projectId", project.getId()).getResultList();
        for (ItemCategory root : roots) {
            // Refreshing reloads each root from the database, so its sub-category collections
            // reflect the current stored tree.
            em.refresh(root);
        }
        return roots;
    }

    @Override
    protected ItemCategory newInstance() {
        ItemCategory ic = new ItemCategory();
        ic.setProject(project);
        // New categories belong to the injected project and start with a placeholder name.
        ic.setName("New category");
        return ic;
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public ItemCategory getSelected() {
        return factories.getCategorySelected();
    }

    @Override
    public void edit(Long categoryId) {
        // Stores the category as the factories' selection, which getSelected returns, before the
        // no-argument edit runs.
        factories.setCategorySelected(em.find(ItemCategory.class, categoryId));
        edit();
    }

    private void deleteSingle(ItemCategory ic) {
        // Removes the category from the in-memory collections of its project and parent as well,
        // so those loaded lists no longer hold a removed entity.
        ic.getProject().getItemCategories().remove(ic);

        if (ic.getParent() != null) {
            ic.getParent().getSubCategories().remove(ic);
        }

        em.remove(ic);
    }

    @Override
    public void delete(Long categoryId) {

        ItemCategory toDelete = em.find(ItemCategory.class, categoryId);

        Stack<ItemCategory> ics = new Stack<>();
        // Used as a FIFO queue. For example, with A having children B and C, and B having child D,
        // ics fills as A, B, C, D.
        List<ItemCategory> toProcess = new LinkedList<>();

        toProcess.add(toDelete);

        // collect the category and all of its descendants, breadth first
        while (!toProcess.isEmpty()) {
            Iterator<ItemCategory> it = toProcess.iterator();
            toDelete = it.next();
            it.remove();

            em.refresh(toDelete); // sub-categories made in this conversation are not in the loaded set
            toProcess.addAll(toDelete.getSubCategories());

            ics.add(toDelete);
        }

        // For-each over a Stack walks it in insertion order, so the requested category is removed
        // first and then its descendants level by level.
        for (ItemCategory ic : ics) {

            deleteSingle(ic);
        }

        events.raiseEvent(getManagedEntityName() + "Changed");
        action = null;
    }

    @Override
    public void edit() {
        super.edit();
        // A root category gets a null parentId.
        parentId = (current.getParent() == null ? null : current.getParent().getId());
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void save() {
        // A null parentId stores the category as a root.
        current.setParent(parentId != null ? em.find(ItemCategory.class, parentId) : null);
        super.save();
    }

    @Override
    public void add() {
        // A newly added category starts as a root until a parent is chosen.
        parentId = null;
        super.add();
    }

    @Override
    public void create() {
        current.setParent(parentId != null ? em.find(ItemCategory.class, parentId) : null);
        super.create();
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public void setProject(Project project) {
        this.project = project;
    }
}
