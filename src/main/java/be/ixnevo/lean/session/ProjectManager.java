/*
 * Local project manager contract with a create-then-edit entry point.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Project;

import javax.ejb.Local;

@Local
public interface ProjectManager extends Manager<Project> {
		
	public String createAndEdit();

}
