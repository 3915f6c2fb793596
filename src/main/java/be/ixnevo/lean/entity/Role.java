/*
 * A role of a methodology (assignee, reviewer...), shown in its color on the board. Persons hold
 * roles on items (ItemRole); assignments say which role acts in which state.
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

@Entity
@Table(name = "ROLE", schema = "LEAN")
@SequenceGenerator(name = "ROLE_STORE", sequenceName = "LEAN.ROLE_SEQ")
@NamedQueries({
	@NamedQuery(name = "Role.findByMethodologyOrderedByName",
		query = "SELECT r FROM Role r WHERE r.methodology.id = :methodologyId ORDER BY r.name")
})
public class Role implements Serializable {

	private long id;
	private String name;
	private String color;
	private Methodology methodology;

	public Role() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ROLE_STORE")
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

	@Column(name = "COLOR", nullable = false)
	@NotNull
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	// Nullable: RoleManagerAction sets null when no methodology is found.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "METHODOLOGY", nullable = true)
	public Methodology getMethodology() {
		return methodology;
	}

	public void setMethodology(Methodology methodology) {
		this.methodology = methodology;
	}
}
