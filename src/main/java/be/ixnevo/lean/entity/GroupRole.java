/*
 * A named role within a security group ("Project Admin", "Client Admin"...). Persons get it through
 * PersonRole; the security model grants permissions on resources to it.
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

import org.hibernate.validator.NotNull;

/**
 * Maps one row of LEAN.GROUPROLE, with ids from LEAN.GROUPROLE_SEQ. Each role has a required name
 * and belongs to exactly one Grp, and findByGroup lists the roles of a group alphabetically. Names
 * are matched literally elsewhere: Project.findProjectAdmins looks for the role named 'Project
 * Admin' in the project's group. Renaming that role therefore drops its holders from that query.
 */
@Entity
@Table(name = "GROUPROLE", schema = "LEAN")
@SequenceGenerator(name = "GROUPROLE_STORE", sequenceName = "LEAN.GROUPROLE_SEQ")
@NamedQueries({
	@NamedQuery(name = "GroupRole.findByGroup",
		query = "SELECT gr FROM GroupRole gr WHERE gr.grp.id = :grpId ORDER BY gr.name")
})
public class GroupRole implements Serializable {

	private long id;
	private String name;
	private Grp grp;

	public GroupRole() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "GROUPROLE_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// Besides findByGroup, PersonRole.findByProjectAndPerson also sorts on this name.
	@Column(name = "NAME", nullable = false)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "GRP", nullable = false)
	@NotNull
	public Grp getGrp() {
		return grp;
	}

	public void setGrp(Grp grp) {
		this.grp = grp;
	}
}
