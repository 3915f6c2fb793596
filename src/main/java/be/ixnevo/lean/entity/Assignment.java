/*
 * Says which role acts on an item while it is in a state, either doing the work or (forReview)
 * reviewing it, with a comment describing the task. ItemRole.findWithActiveAssignmentByPersonAndProject
 * matches these against the item's current state.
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
 * Maps one row of LEAN.ASSIGNMENT, with ids drawn from the LEAN.ASSIGNMENT_SEQ sequence. The state
 * and the role are lazy many-to-one links that are required twice: by the column (nullable =
 * false) and by the Hibernate validator. findByState returns the assignments of one state, ordered
 * by id.
 */
@Entity
@Table(name = "ASSIGNMENT", schema = "LEAN")
@SequenceGenerator(name = "ASSIGNMENT_STORE", sequenceName = "LEAN.ASSIGNMENT_SEQ")
@NamedQueries({
	// The query compares a.state.id with the parameter, so callers pass the state's id rather than
	// a State entity.
	@NamedQuery(name = "Assignment.findByState",
		query = "SELECT a FROM Assignment a WHERE a.state.id = :stateId ORDER BY a.id")
})
public class Assignment implements Serializable {

	// Stays 0 until persisting takes the next value from the sequence.
	private long id;
	private State state;
	private Role role;
	private boolean forReview;
	private String comment;

	public Assignment() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ASSIGNMENT_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// Lazy: the State is a proxy until it is first read, so touching its fields after the
	// persistence context is closed fails with Hibernate's lazy-initialization error.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "STATE", nullable = false)
	@NotNull
	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ROLE", nullable = false)
	@NotNull
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	// @NotNull on a primitive boolean can never fail, because the value is never null; only the
	// column constraint applies.
	@Column(name = "FORREVIEW", nullable = false)
	@NotNull
	public boolean isForReview() {
		return forReview;
	}

	public void setForReview(boolean forReview) {
		this.forReview = forReview;
	}

	// No length is given, so the column takes the JPA default length of 255.
	@Column(name = "COMMENT", nullable = true)
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
