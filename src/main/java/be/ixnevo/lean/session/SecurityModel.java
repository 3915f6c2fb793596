/*
 * Local contract for project and client permissions. It reports whether a project or client has a
 * security model or admin roles, checks and edits grants per resource and permission name, and
 * resets a grants cache. It also lists and applies named permission templates to a project or a
 * client, and looks up group roles by project, client or name.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.GroupRole;
import be.ixnevo.lean.entity.Resource;

import java.util.List;

import javax.ejb.Local;

@Local
public interface SecurityModel {
	
	/**
	 * Role names exposed as constants so callers can look up the admin roles with a single shared
	 * spelling.
	 */
	public static final String PROJECT_ADMIN = "Project Admin";
	public static final String CLIENT_ADMIN = "Client Admin";

	public boolean hasSecurityModel(long projectId);
	
	public boolean hasProjectAdmin(long projectId);
	
	public boolean hasClientAdmin(long clientId);

	public boolean isGranted(long projectId, long resourceId, String permission);
	
	public List<Resource> getResources();

	public void addGrant(long groupRoleId, long resourceId, String permission);

	public void removeGrant(long groupRoleId, long resourceId, String permission);
	
	public void resetGrantsCache();
	
	public List<String> getTemplateNames();
	
	public void applyTemplate(String template, long projectId);

	public List<String> getClientTemplateNames();
	
	public void applyClientTemplate(String template, long clientId);

	public GroupRole getClientAdminRoleByProject(long projectId);

	public List<GroupRole> getClientGroupRoles(long clientId);
	
	public GroupRole findGroupRole(String name, long projectId);

	public void remove();
}
