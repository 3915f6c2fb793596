/*
 * Sends a membership request for one project. request() loads the project named by projectId,
 * fetches that project's administrators through a named query, renders an email template, and then
 * queues a confirmation message that names the project. The loaded project and the admin list stay
 * in fields with getters, so other components in the same conversation can read them.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.faces.Renderer;

@Name("requestMembership")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class RequestMembershipAction implements RequestMembership {

	/**
	 * Must be set before request() runs, because request() looks up the project with this id.
	 */
	private Long projectId;
	
    @In
    private Person person;

    @In
    private FacesMessages facesMessages;

    private Project requestedMembershipProject;
    
    private List<Person> projectAdmins;

    @In(create=true)
    private Renderer renderer;
    
    @In
    private EntityManager em;
    
	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}
    
	public Project getRequestedMembershipProject() {
		return requestedMembershipProject;
	}

	public void setRequestedMembershipProject(Project requestedMembershipProject) {
		this.requestedMembershipProject = requestedMembershipProject;
	}

	public List<Person> getProjectAdmins() {
		return projectAdmins;
	}

	public void setProjectAdmins(List<Person> projectAdmins) {
		this.projectAdmins = projectAdmins;
	}

    public void request() {
    	requestedMembershipProject = em.find(Project.class, projectId);
    	// Both the project and its admins are stored before the render call, so they are already
    	// set while the email template is rendered.
    	projectAdmins = em.createNamedQuery("Project.findProjectAdmins").setParameter("projectId", requestedMembershipProject.getId()).getResultList();
    	
    	renderer.render("/emails/requestMembershipEmail.xhtml");
    	
    	// The project name fills the placeholder of the resource-bundle message.
    	facesMessages.addFromResourceBundle("message_membershipRequestSent", new Object[] {requestedMembershipProject.getName()});
    }

    /**
     * The body is empty. The annotations make this the removal method that runs when the
     * conversation-scoped component is destroyed, which discards the bean's state.
     */
    @Remove @Destroy
    public void remove() {

    }

}
