/*
 * A methodology: the lanes (each with its states and item types), the roles and the tags a project
 * works with. A project created bare by projectManager gets an empty, unnamed one.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.validator.NotNull;

/**
 * Maps one row of LEAN.METHODOLOGY, with ids from LEAN.METHODOLOGY_SEQ, and declares no named
 * queries; Lane and ItemType query by methodology id. The lanes, roles and tags are inverse
 * one-to-many sets, each mapped by the child's methodology field. The child's setMethodology
 * therefore decides the stored link, and adding a child to a set does not. CascadeType.ALL carries
 * persist, merge, remove and refresh on to every lane, role and tag.
 */
@Entity
@Table(name = "METHODOLOGY", schema = "LEAN")
@SequenceGenerator(name = "METHODOLOGY_STORE", sequenceName = "LEAN.METHODOLOGY_SEQ")
public class Methodology implements Serializable {

	private long id;
	private String name;
	private boolean dismissed;
	/**
	 * The sets start empty (initial capacity 0), so a new methodology can be iterated without null
	 * checks. Hibernate swaps in its own collections when it loads one.
	 */
	private Set<Lane> lanes = new HashSet<Lane>(0);
	private Set<Role> roles = new HashSet<Role>(0);
	private Set<Tag> tags = new HashSet<Tag>(0);

	public Methodology() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "METHODOLOGY_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// Nullable: ProjectManagerAction persists a methodology with no field set.
	@Column(name = "NAME", nullable = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Required flag; nothing in this class filters on it.
	 */
	@Column(name = "DISMISSED", nullable = false)
	@NotNull
	public boolean isDismissed() {
		return dismissed;
	}

	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

	/**
	 * Deleting the methodology deletes its lanes. Taking a lane out of this set alone changes
	 * nothing in the database, because the link lives in Lane.methodology. The same holds for the
	 * role and tag sets below.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "methodology")
	public Set<Lane> getLanes() {
		return lanes;
	}

	public void setLanes(Set<Lane> lanes) {
		this.lanes = lanes;
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "methodology")
	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "methodology")
	public Set<Tag> getTags() {
		return tags;
	}

	public void setTags(Set<Tag> tags) {
		this.tags = tags;
	}
}
