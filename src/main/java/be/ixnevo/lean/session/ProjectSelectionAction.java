/*
 * Keeps the selected project id for the conversation and builds the "project" context variable on
 * demand through the factory. The project is loaded from projectId when one is set, otherwise from
 * the item currently selected. select() drops only the cached entity, so the next lookup reloads
 * from projectId. emptySelection() clears both.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.Project;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Conversation;

@Name("projectSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ProjectSelectionAction implements ProjectSelection
{
	@Out(required = false)
	protected Project project;

    private Long projectId;
	
	@In(required=false)
	private ItemSelection itemSelection;
	
	@In
	private Conversation conversation;
	
	@In(create = true)
	private Utilities utilities;
	
	@In
	private EntityManager em;
	
	@Factory("project")
	public Project getProject()
	{
		// The cached entity is reused until select() or emptySelection() clears it.
		if (project == null){
            if (projectId != null){
                project = em.find(Project.class, projectId);
                // Only loading by id starts a conversation and labels it with the project name;
                // loading through an item does not.
                conversation.begin();
                if (project != null) {
                    conversation.setDescription("Project " + project.getName());
                }
            } else if (itemSelection != null && itemSelection.getItemId() != null && itemSelection.getItemId() > 0
                    && em.find(Item.class, itemSelection.getItemId()) != null) {
				project = em.find(Item.class, itemSelection.getItemId()).getProject();
            }
		}
		return project;
	}
	
	public String checkProjectSelection(){
		if (getProject() == null)
			return "projectNotSelected";
		// A null outcome keeps the user on the current view; only a missing project redirects.
		return null;
	}

	public String select(Long projectId){
        setProjectId(projectId);
		return select();
	}

	public String select(){
		this.project = null;
		return "selectedProject";
	}

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

	public String emptySelection(){
        this.projectId = null;
		this.project = null;
		return "emptySelection";
	}

    @Remove
	@Destroy
	public void remove()
	{
	}
}
