/*
 * Manages the ItemTypes of the methodology's lanes through AbstractManager, raising ItemTypeChanged
 * after each write. The lane of the type being created or edited is held as currentLaneId for the
 * form's lane select: add starts it on the lane shown in laneSelection, edit on the type's own lane.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Lane;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("itemTypeManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ItemTypeManagerAction extends AbstractManager<ItemType> implements ItemTypeManager {

	private Long currentLaneId;

	@In(create = true)
	private LaneSelection laneSelection;

	@In(create = true)
	private Factories factories;

	@Override
	public String getManagedEntityName() {
		return "ItemType";
	}

	@Override
	protected ItemType newInstance() {
		return new ItemType();
	}

	public ItemType getSelected() {
		return factories.getItemTypeSelected();
	}

	public Long getCurrentLaneId() {
		return currentLaneId;
	}

	public void setCurrentLaneId(Long id) {
		this.currentLaneId = id;
	}

	@Override
	public void add() {
		currentLaneId = laneSelection.getLaneId();
		super.add();
	}

	@Override
	public void edit() {
		super.edit();
		currentLaneId = current.getLane() == null ? null : current.getLane().getId();
	}

	@Override
	public void create() {
		current.setLane(getCurrentLane());
		super.create();
	}

	@Override
	public void save() {
		current.setLane(getCurrentLane());
		super.save();
	}

	private Lane getCurrentLane() {
		return currentLaneId != null && currentLaneId > 0 ? em.find(Lane.class, currentLaneId) : null;
	}
}
