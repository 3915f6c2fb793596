/*
 * Local contract for the conversation's selected project: its id, lazy loading, and the outcomes
 * for selecting or clearing it.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Project;

import javax.ejb.Local;

@Local
public interface ProjectSelection
{
	public Project getProject();
	
	public void remove();

	public String select(Long projectId);

	public String select();

	public Long getProjectId();

	public void setProjectId(Long projectId);

	public String checkProjectSelection();

	public String emptySelection();
}
