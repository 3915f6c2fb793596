/*
 * Local contract for managing a project's non-recurring items through their ItemState records.
 * Besides the generic Manager operations, it carries form state for creation (type, category and
 * client ids), for project settings (default product and an editing flag), and for editing an
 * item's product and version. It also exposes velocity figures, state updates, moves and closing.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.utils.VelocityDetails;

import java.util.List;

import javax.ejb.Local;

@Local
public interface NonRecurrentItemManager extends Manager<ItemState> {

	public Project getProject();

	public void setProject(Project project);

	public List<ItemType> getTypes();

	public Long getCurrentTypeId();

	public void setCurrentTypeId(Long currentTypeId);

	public Long getCurrentCategoryId();

	public void setCurrentCategoryId(Long currentCategoryId);

	public Long getCurrentClientId();

	public void setCurrentClientId(Long currentClientId);

	public Long getDefaultProductId();

	public void setDefaultProductId(Long productId);

	/**
	 * editProjectSettings, saveProjectSettings and cancelProjectSettingsEdit bracket an edit
	 * session whose status isEditingProjectSettings reports.
	 */
	public void editProjectSettings();

	public void saveProjectSettings();

	public void cancelProjectSettingsEdit();

	public boolean isEditingProjectSettings();

	public void setEditingProjectSettings(boolean editingProjectSettings);

	public void updateItemState(ItemState is);

	public void resetCalculatedVelocity();

	public VelocityDetails getCalculatedVelocity();

	public String getCalculatedVelocityString();

	public String createAndEdit();

	/**
	 * Item state whose product and version are edited through the id properties and version list
	 * below.
	 */
	public ItemState getEditedItemState();

	public void setEditedItemState(ItemState editedItemState);

	public Long getEditedProductId();

	public void setEditedProductId(Long editedProductId);

	public Long getEditedVersionId();

	public void setEditedVersionId(Long editedVersionId);

	public List<Version> getProductVersions();

	public void saveProductAndVersion();

	public void close();

	public void updateVersionAndClose();

	public void tryMove();

	public ItemState closeItem(ItemState previousState);

}
