/*
 * A permission (an action such as "read" or "update") that a group role holds on a resource. The
 * security model reads a person's grants through the person's roles in the project's group. The
 * grants go with their group role when it is deleted.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.validator.NotNull;

/**
 * Maps one row of LEAN.GRANTS, with ids from LEAN.GRANTS_SEQ. Each row ties a group role, a
 * resource and an action string together, and all three are required. The queries list the grants
 * of one role, test one exact role/resource/action triple, or gather every grant a person reaches
 * in a project.
 */
@Entity
@Table(name = "GRANTS", schema = "LEAN")
@SequenceGenerator(name = "GRANTS_STORE", sequenceName = "LEAN.GRANTS_SEQ")
@NamedQueries({
	// findByGroupRoleResourceAndAction yields an empty list when the triple is not granted.
	// findByProjectAndPerson cross-joins Grant, PersonRole and Project with no DISTINCT, so each
	// PersonRole row that links the person to the role yields its own copy of the grant.
	@NamedQuery(name = "Grant.findByGroupRole",
		query = "SELECT g FROM Grant g WHERE g.groupRole.id = :groupRoleId"),
	@NamedQuery(name = "Grant.findByGroupRoleResourceAndAction",
		query = "SELECT g FROM Grant g WHERE g.groupRole.id = :groupRoleId AND g.resource.id = :resourceId AND g.action = :action"),
	@NamedQuery(name = "Grant.findByProjectAndPerson",
		query = "SELECT g FROM Grant g, PersonRole pr, Project p " +
				" WHERE p.id = :projectId AND " +
				"       pr.person.id = :personId AND " +
				"       pr.role = g.groupRole AND " +
				"       g.groupRole.grp = p.grp")
})
public class Grant implements Serializable {

	private long id;
	private GroupRole groupRole;
	private Resource resource;
	private String action;

	public Grant() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "GRANTS_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// OnDelete(CASCADE) puts ON DELETE CASCADE on the foreign key in the generated schema, so the
	// database removes the grants itself. Grant objects already loaded in the session are not told
	// of it.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "GROUPROLE", nullable = false)
	@OnDelete(action = OnDeleteAction.CASCADE)
	@NotNull
	public GroupRole getGroupRole() {
		return groupRole;
	}

	public void setGroupRole(GroupRole groupRole) {
		this.groupRole = groupRole;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "RESOURCE", nullable = false)
	@NotNull
	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	// A free string, compared verbatim by findByGroupRoleResourceAndAction; for example "read"
	// only matches rows stored as "read".
	@Column(name = "ACTION", nullable = false)
	@NotNull
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
