/*
 * Gives a person a group role. The role's group belongs to a project (Project.grp) or to a client
 * (Client.grp), so the project of a person role is reached through role.grp.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;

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

import org.hibernate.validator.NotNull;

/**
 * Maps one row of LEAN.PERSONROLE, with ids from LEAN.PERSONROLE_SEQ: a link row joining one
 * Person to one GroupRole, both required and lazy. findByProjectAndPerson cross-joins with Project
 * and keeps the person's roles whose group is the project's grp, sorted by role name. Roles in
 * another group, such as a client's, are left out unless it is the same Grp row. findByRole lists
 * every link to one role.
 */
@Entity
@Table(name = "PERSONROLE", schema = "LEAN")
@SequenceGenerator(name = "PERSONROLE_STORE", sequenceName = "LEAN.PERSONROLE_SEQ")
@NamedQueries({
	@NamedQuery(name = "PersonRole.findByProjectAndPerson",
		query = "SELECT pr FROM PersonRole pr, Project p " +
				" WHERE p.id = :projectId AND " +
				"       pr.role.grp = p.grp AND " +
				"       pr.person.id = :personId " +
				" ORDER BY pr.role.name"),
	@NamedQuery(name = "PersonRole.findByRole",
		query = "SELECT pr FROM PersonRole pr WHERE pr.role.id = :roleId")
})
public class PersonRole implements Serializable {

	private long id;
	private Person person;
	// A GroupRole, not the Role that Assignment uses. Grant.findByProjectAndPerson joins on this
	// field (pr.role = g.groupRole) to reach a person's grants.
	private GroupRole role;

	public PersonRole() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PERSONROLE_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PERSON", nullable = false)
	@NotNull
	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	// The column is named ROLE, while JPQL navigates it as pr.role, for example pr.role.grp and
	// pr.role.name.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ROLE", nullable = false)
	@NotNull
	public GroupRole getRole() {
		return role;
	}

	public void setRole(GroupRole role) {
		this.role = role;
	}
}
