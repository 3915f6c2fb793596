/*
 * Local contract extending Seam's PermissionResolver with a removal hook and a query for the
 * projects on which a resource name and action are granted.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Project;

import java.util.List;

import javax.ejb.Local;

import org.jboss.seam.security.permission.PermissionResolver;

@Local
public interface MyPermissionResolver extends PermissionResolver {

	public void remove();

	public List<Project> findProjectsWithGrant(String resourceName, String action);

}
