/*
 * Fills in the project-specific hooks of the shared GanttRendererImpl: velocity from the
 * non-recurrent item manager, the project's current items, a localized title, and no events.
 * getModel keeps the chart in step with the show-final-state-items toggle: when the toggle differs
 * from the value seen on the previous call, it resets the inherited model before building it
 * again.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.vo.EventVO;
import be.ixnevo.lean.vo.GanttModelVO;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Stateful
@Name("projectGantt")
public class ProjectGanttRendererImpl extends GanttRendererImpl implements ProjectGanttRenderer
{
	@In private EntityManager em;
	@In(create = true) private NonRecurrentItemManager nonRecurrentItemManager;
	@In(create = true) private NonRecurrentItemManagerState nonRecurrentItemManagerState;
	
	@In(create = true) private Utilities utilities;
	@In private Project project;

	/**
	 * Toggle value seen on the last getModel call; null until the first call.
	 */
	private Boolean showFinalItems;

	@In(create = true) private Map<String, String> messages;

	@Override
	protected double getVelocity(){
		return nonRecurrentItemManager.getCalculatedVelocity().getVelocity();
	}

	@Override
	protected List<ItemState> getInitialItemStates(){
		return utilities.getCurrentItemsOfProject(project.getId(), false, nonRecurrentItemManagerState.isShowFinalStateItems());
	}

	@Override
	protected String _getTitle(){
		return messages.get("gantt_title") + " " + project.getName();
	}

	@Override
	public GanttModelVO getModel() {
		// The first call, with null, never resets; after that, a change from false to true or back
		// forces resetModel().
		if (showFinalItems != null && showFinalItems.booleanValue() != nonRecurrentItemManagerState.isShowFinalStateItems())
			resetModel();
		showFinalItems = nonRecurrentItemManagerState.isShowFinalStateItems();
		return super.getModel();
	}

	@Override
	protected List<EventVO> getEvents() {
		return Collections.EMPTY_LIST;
	}

}
