/*
 * Manager for the item categories of a project. It covers the category tree roots, the parent to
 * use, and edit and delete by id.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemCategory;
import be.ixnevo.lean.entity.Project;

import java.util.List;

public interface CategoriesInProjectManager extends Manager<ItemCategory> {

    Project getProject();

    void setProject(Project project);

    List<ItemCategory> getRootCategories();

    Long getParentId();

    void setParentId(Long parentId);

    void edit(Long categoryId);

    void delete(Long categoryId);

}
