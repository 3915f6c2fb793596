/*
 * Contract for creating a project from the name held by this component.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface ProjectCreator {

	String getName();

	void setName(String name);

	String create();
	
	void remove();

}
