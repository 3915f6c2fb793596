/*
 * Answers the permission checks of the pages and components: may the logged-in person perform an
 * action ("read", "update") on a target, a resource name such as "Item" or an entity, in the
 * selected project. The answer comes from the grants of the security model.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Stateful
@Name("permission")
public class MyPermissionResolverImpl implements MyPermissionResolver {

	@In
	private EntityManager em;

	@In(required = false)
	private Person person;

	@In(required = false)
	private Project project;

	@In(create = true)
	private SecurityModel security;

	public boolean hasPermission(Object target, String action) {
		return project != null && hasPermission(project, target, action);
	}

	/**
	 * Removes from the set the targets on which the action is granted
	 */
	public void filterSetByAction(Set<Object> targets, String action) {
		Iterator<Object> it = targets.iterator();
		while (it.hasNext()) {
			if (hasPermission(it.next(), action)) {
				it.remove();
			}
		}
	}

	/**
	 * The logged-in person's projects in which the action is granted on the named resource
	 */
	public List<Project> findProjectsWithGrant(String resourceName, String action) {
		List<Project> projects = new ArrayList<Project>();
		if (person != null) {
			List<Project> list = em.createNamedQuery("Project.findByPerson")
					.setParameter("personId", person.getId()).getResultList();
			for (Project p : list) {
				if (hasPermission(p, resourceName, action)) {
					projects.add(p);
				}
			}
		}
		return projects;
	}

	@Remove
	@Destroy
	public void remove() {
	}

	private boolean hasPermission(Project p, Object target, String action) {
		String name = target instanceof String ? (String) target : Hibernate.getClass(target).getSimpleName();
		for (Resource resource : security.getResources()) {
			if (resource.getName().equals(name)) {
				return security.isGranted(p.getId(), resource.getId(), action);
			}
		}
		return false;
	}
}
