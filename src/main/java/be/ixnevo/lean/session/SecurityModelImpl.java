/*
 * The security model of projects and clients. Grants give a group role an action ("read",
 * "update") on a resource; a person holds the grants of the group roles given to them (PersonRole)
 * in the project's group. Templates, read from security.properties with the resources, set up the
 * group roles of a project or a client and their grants. The grants of the logged-in person are
 * cached per project until resetGrantsCache or an event that changes roles or grants (SecurityChanged,
 * GroupRoleChanged, PersonRoleChanged, PersonInProjectChanged).
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.Grant;
import be.ixnevo.lean.entity.GroupRole;
import be.ixnevo.lean.entity.Grp;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;

@Stateful
@Name("security")
public class SecurityModelImpl implements SecurityModel {

	/**
	 * Wildcard in a template's resource:action pair: "*:read" matches every resource, and "Item:*"
	 * matches every action listed under "actions".
	 */
	private static final String ALL = "*";

	@In
	private EntityManager em;

	@In(required = false)
	private Person person;

	// "personId:projectId" -> "resourceId:action" granted to the logged-in person
	private Map<String, Set<String>> grantsCache = new HashMap<String, Set<String>>();

	/**
	 * Holds the contents of security.properties, read on first use by data() and kept for the
	 * bean's life.
	 */
	private Properties data;

	/**
	 * True once the project's group has at least one group role, whatever grants those roles hold.
	 */
	public boolean hasSecurityModel(long projectId) {
		return !findGroupRoles(em.find(Project.class, projectId).getGrp()).isEmpty();
	}

	public boolean hasProjectAdmin(long projectId) {
		return hasPersonWithRole(findGroupRole(PROJECT_ADMIN, projectId));
	}

	public boolean hasClientAdmin(long clientId) {
		return hasPersonWithRole(findGroupRole(CLIENT_ADMIN, em.find(Client.class, clientId).getGrp()));
	}

	/**
	 * On a cache miss, one query loads all of the person's grants in the project, and later checks
	 * are answered from memory, so grants changed by other means stay invisible until the cache is
	 * reset.
	 */
	public boolean isGranted(long projectId, long resourceId, String permission) {
		// Person 3 in project 7 gives the key "3:7"; with no person the key is ":7" and its set
		// stays empty, so every check answers false.
		String key = (person == null ? "" : person.getId()) + ":" + projectId;
		Set<String> grants = grantsCache.get(key);
		if (grants == null) {
			grants = new HashSet<String>();
			if (person != null) {
				List<Grant> list = em.createNamedQuery("Grant.findByProjectAndPerson")
						.setParameter("projectId", projectId).setParameter("personId", person.getId())
						.getResultList();
				for (Grant grant : list) {
					// Entries mirror the lookup below: resource 12 with action "read" is stored as
					// "12:read".
					grants.add(grant.getResource().getId() + ":" + grant.getAction());
				}
			}
			grantsCache.put(key, grants);
		}
		return grants.contains(resourceId + ":" + permission);
	}

	/**
	 * When the table is empty, the names listed under "resources" are persisted first, so the
	 * first caller seeds the resources.
	 */
	public List<Resource> getResources() {
		List<Resource> resources = em.createNamedQuery("Resource.findAll").getResultList();
		if (resources.isEmpty()) {
			for (String name : list("resources")) {
				Resource resource = new Resource();
				resource.setName(name);
				em.persist(resource);
				resources.add(resource);
			}
		}
		return resources;
	}

	public void addGrant(long groupRoleId, long resourceId, String permission) {
		// Nothing is added when the same grant already exists, but the cache is cleared either
		// way.
		if (findGrants(groupRoleId, resourceId, permission).isEmpty()) {
			Grant grant = new Grant();
			grant.setGroupRole(em.find(GroupRole.class, groupRoleId));
			grant.setResource(em.find(Resource.class, resourceId));
			grant.setAction(permission);
			em.persist(grant);
		}
		resetGrantsCache();
	}

	/**
	 * Every matching grant is removed, duplicates included; finding no match is not an error.
	 */
	public void removeGrant(long groupRoleId, long resourceId, String permission) {
		for (Grant grant : findGrants(groupRoleId, resourceId, permission)) {
			em.remove(grant);
		}
		resetGrantsCache();
	}

	/**
	 * With create = false, these events only clear the cache of an instance that already exists.
	 */
	@Observer(value = {"SecurityChanged", "PersonRoleChanged", "PersonInProjectChanged", "GroupRoleChanged"}, create = false)
	public void resetGrantsCache() {
		grantsCache.clear();
	}

	public List<String> getTemplateNames() {
		return list("templates");
	}

	public void applyTemplate(String template, long projectId) {
		Project project = em.find(Project.class, projectId);
		applyTemplate("template." + template, project.getGrp());
		// The template name is stored only after its grants are written; an unknown name throws
		// first and stores nothing.
		project.setSecurityTemplateName(template);
	}

	public List<String> getClientTemplateNames() {
		return list("clientTemplates");
	}

	public void applyClientTemplate(String template, long clientId) {
		Client client = em.find(Client.class, clientId);
		applyTemplate("clientTemplate." + template, client.getGrp());
		// The client template's name is kept on the client's project, not on the client.
		client.getProject().setClientTemplateName(template);
	}

	/**
	 * This looks in the project's group, while hasClientAdmin looks in the client's own group.
	 */
	public GroupRole getClientAdminRoleByProject(long projectId) {
		return findGroupRole(CLIENT_ADMIN, projectId);
	}

	public List<GroupRole> getClientGroupRoles(long clientId) {
		return findGroupRoles(em.find(Client.class, clientId).getGrp());
	}

	public GroupRole findGroupRole(String name, long projectId) {
		return findGroupRole(name, em.find(Project.class, projectId).getGrp());
	}

	@Remove
	@Destroy
	public void remove() {
	}

	/**
	 * Creates the template's group roles that the group lacks and replaces their grants by the
	 * template's
	 */
	private void applyTemplate(String key, Grp grp) {
		// Checked before any write; a key that is present but blank passes and yields no roles.
		if (data().getProperty(key) == null) {
			throw new IllegalArgumentException("Unknown security template: " + key);
		}
		Map<String, Resource> resources = new HashMap<String, Resource>();
		for (Resource resource : getResources()) {
			resources.put(resource.getName(), resource);
		}
		// Group roles of the group that the template does not list keep their grants untouched.
		for (String roleName : list(key)) {
			GroupRole role = findGroupRole(roleName, grp);
			if (role == null) {
				role = new GroupRole();
				role.setName(roleName);
				role.setGrp(grp);
				em.persist(role);
			}
			// Clearing the role's grants first makes the template replace, not extend, what the
			// role held.
			for (Object grant : em.createNamedQuery("Grant.findByGroupRole")
					.setParameter("groupRoleId", role.getId()).getResultList()) {
				em.remove(grant);
			}
			for (String pair : list(key + "." + roleName)) {
				// With actions "read, update", "Item:*" gives read and update on Item and "*:read"
				// gives read on every resource; a resource name or an action that is not listed
				// yields no grant.
				String[] resourceAndAction = pair.split(":");
				for (Resource resource : resources.values()) {
					if (!ALL.equals(resourceAndAction[0]) && !resource.getName().equals(resourceAndAction[0])) {
						continue;
					}
					for (String action : list("actions")) {
						if (ALL.equals(resourceAndAction[1]) || action.equals(resourceAndAction[1])) {
							Grant g = new Grant();
							g.setGroupRole(role);
							g.setResource(resource);
							g.setAction(action);
							em.persist(g);
						}
					}
				}
			}
		}
		// Writes the removals and the new grants to the database now, and clearing the cache makes
		// the next isGranted reload them.
		em.flush();
		resetGrantsCache();
	}

	private List<Grant> findGrants(long groupRoleId, long resourceId, String action) {
		return em.createNamedQuery("Grant.findByGroupRoleResourceAndAction")
				.setParameter("groupRoleId", groupRoleId).setParameter("resourceId", resourceId)
				.setParameter("action", action).getResultList();
	}

	private List<GroupRole> findGroupRoles(Grp grp) {
		return em.createNamedQuery("GroupRole.findByGroup").setParameter("grpId", grp.getId()).getResultList();
	}

	/**
	 * Returns the first role whose name matches exactly, case included, or null when none does.
	 */
	private GroupRole findGroupRole(String name, Grp grp) {
		for (GroupRole role : findGroupRoles(grp)) {
			if (role.getName().equals(name)) {
				return role;
			}
		}
		return null;
	}

	/**
	 * A null role, as when no role has the asked name, counts as having no person.
	 */
	private boolean hasPersonWithRole(GroupRole role) {
		return role != null && !em.createNamedQuery("PersonRole.findByRole")
				.setParameter("roleId", role.getId()).getResultList().isEmpty();
	}

	/**
	 * Splits on commas and the spaces around them, so " a , b " gives [a, b]; a missing or blank
	 * key gives an empty list, and the result is always a new modifiable ArrayList.
	 */
	private List<String> list(String key) {
		String value = data().getProperty(key);
		return value == null || value.trim().length() == 0 ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(value.trim().split("\\s*,\\s*")));
	}

	private Properties data() {
		if (data == null) {
			data = new Properties();
			InputStream in = SecurityModelImpl.class.getResourceAsStream("/security.properties");
			try {
				data.load(in);
				in.close();
			} catch (IOException e) {
				throw new IllegalStateException("security.properties cannot be read", e);
			}
		}
		return data;
	}
}
