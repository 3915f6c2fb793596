/*
 * Manager of ItemState records tied to a project. It also carries the selected item type id and
 * default product id, and an edit, save or cancel cycle for project settings. The editing flag
 * reports whether that cycle is open. createAndEdit returns a navigation outcome.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Project;

import java.util.List;

public interface RecurrentItemManager extends Manager<ItemState>
{

	public Project getProject();

    public void setProject(Project project);

    public List<ItemType> getTypes();

    public Long getCurrentTypeId();

    public void setCurrentTypeId(Long currentTypeId);
    
    public Long getDefaultProductId();

    public void setDefaultProductId(Long defaultProductId);
    
    public void editProjectSettings();
    
    public void saveProjectSettings();
    
    public void cancelProjectSettingsEdit();
    
    public boolean isEditingProjectSettings();
    
    public void setEditingProjectSettings(boolean editingProjectSettings);
	
    public void updateItemState(ItemState itemState);
    
	public String createAndEdit();

}
