/*
 * A client of a project, who files client requests. Each client has its own security group, for
 * the client roles of the security model.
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
 * Maps one row of LEAN.CLIENT, with ids from LEAN.CLIENT_SEQ. The name, short name, project and
 * group are all required, and the project and group are lazy links. findByProjectOrderedByName
 * lists the clients of one project, matched by project id, in alphabetical order of name.
 */
@Entity
@Table(name = "CLIENT", schema = "LEAN")
@SequenceGenerator(name = "CLIENT_STORE", sequenceName = "LEAN.CLIENT_SEQ")
@NamedQueries({
	// The query sorts on name only, so clients that share a name come back in no fixed order among
	// themselves.
	@NamedQuery(name = "Client.findByProjectOrderedByName",
		query = "SELECT c FROM Client c WHERE c.project.id = :projectId ORDER BY c.name")
})
public class Client implements Serializable {

	private long id;
	private String name;
	private String shortName;
	private Project project;
	private Grp grp;

	public Client() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "CLIENT_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "NAME", nullable = false)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// ClientManagerAction.createAndEdit stores an empty short name rather than none.
	@Column(name = "SHORTNAME", nullable = false)
	@NotNull
	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	// Lazy link. The query filters on c.project.id, which is the PROJECT column, so the project
	// does not have to be loaded.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PROJECT", nullable = false)
	@NotNull
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	// Grant.findByProjectAndPerson and PersonRole.findByProjectAndPerson match only roles of the
	// project's grp. Roles held in this group show up in those queries only if it is the same Grp
	// row as the project's.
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
