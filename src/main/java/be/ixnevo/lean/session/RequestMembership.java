/*
 * Local contract for a project membership request: it carries the target project id, that project
 * and its admins, plus request and remove operations.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.util.List;

import javax.ejb.Local;

@Local
public interface RequestMembership {

	public Long getProjectId();

	public void setProjectId(Long projectId);

	public Project getRequestedMembershipProject();

	public void setRequestedMembershipProject(Project requestedMembershipProject);

	public List<Person> getProjectAdmins();

	public void setProjectAdmins(List<Person> projectAdmins);

	public abstract void request();

	public abstract void remove();

}
