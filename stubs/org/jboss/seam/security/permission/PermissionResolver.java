// Stands in for JBoss Seam 2's org.jboss.seam.security.permission.PermissionResolver (the contract that
// MyPermissionResolver extends).
package org.jboss.seam.security.permission;

import java.util.Set;

public interface PermissionResolver {

	boolean hasPermission(Object target, String action);

	void filterSetByAction(Set<Object> targets, String action);
}
