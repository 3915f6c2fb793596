/*
 * Feeds version-specific data into the shared Gantt rendering of GanttRendererImpl: the version's
 * items, its events, the chart title and its velocity taken from versionDetailsManager. Changing
 * the version id, or the show-final-items flag in itemFromVersionManagerState, calls resetModel so
 * the inherited model is rebuilt.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.vo.EventVO;
import be.ixnevo.lean.vo.GanttModelVO;

import java.util.List;
import java.util.Map;

import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Stateful
@Name("versionGantt")
public class VersionGanttRendererImpl extends GanttRendererImpl implements VersionGanttRenderer {

	private Long versionId;
	@In
	private EntityManager em;
	@In(create = true)
	private VersionDetailsManager versionDetailsManager;
	@In(create = true)
	private VersionSelection versionSelection;
	@In(create = true)
	private ItemFromVersionManagerState itemFromVersionManagerState;
	@In(create = true)
	private Utilities utilities;
	private Boolean showFinalItems;
	@In(create = true)
	private Map<String, String> messages;

	public Long getVersionId() {
		return versionId;
	}

	public void setVersionId(Long versionId) {
		// Null and unchanged ids are ignored, so the existing model is kept.
		if (versionId != null && ! versionId.equals(this.versionId)) {
			this.versionId = versionId;
			resetModel();
		}
	}

	public Version getVersion() {
		// Looked up on every call, and needs versionId to be set first.
		return em.find(Version.class, versionId);
	}

	@Override
	protected double getVelocity() {
		// versionDetailsManager works on the selected version: the drawn one is selected for the
		// call, then the selection is put back.
		Long selectedVersionId = versionSelection.getVersionId();
		versionSelection.setVersionId(versionId);
		double velocity = versionDetailsManager.getCalculatedVelocity().getVelocity();
		versionSelection.setVersionId(selectedVersionId);
		return velocity;
	}

	@Override
	protected List<ItemState> getInitialItemStates() {
		return utilities.getCurrentItemsOfVersion(getVersion(), itemFromVersionManagerState.isShowFinalStateItems());
	}

	@Override
	protected String _getTitle() {
		Version version = getVersion();
		return messages.get("gantt_title") + " " + version.getProduct().getName() + " v" + version.getName();
	}

	@Override
	public int getWidth(long versionId) {
		// A different id switches the version and drops the model before the size is measured.
		if (this.versionId == null || this.versionId.longValue() != versionId) {
			this.versionId = versionId;
			resetModel();
		}
		return getWidth();
	}
	
	@Override
	public GanttModelVO getModel() {
		// Compares with the flag seen on the last call and rebuilds the model when it changed; the
		// first call only records the flag.
		if (showFinalItems != null &&  showFinalItems.booleanValue() != itemFromVersionManagerState.isShowFinalStateItems()) {
			resetModel();
		}
		showFinalItems =  itemFromVersionManagerState.isShowFinalStateItems();
		return super.getModel();
	}

	@Override
	public int getHeight(long versionId) {
		if (this.versionId == null || this.versionId.longValue() != versionId) {
			this.versionId = versionId;
			resetModel();
		}
		return getHeight();
	}
	
	@Override
	protected List<EventVO> getEvents() {
		return utilities.getVersionEvents(getVersion());
	}
}
