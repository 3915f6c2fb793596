/*
 * One sort level a person chose for the non-recurrent item table of a project: the column label,
 * the direction and the level (order 1 to 3, column ORD).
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

// SortingBean reads the rows as levels 1, 2 and 3 in the order returned.
@Entity
@Table(name = "NONRECSORTINGOPTION", schema = "LEAN")
@SequenceGenerator(name = "NONRECSORTINGOPTION_STORE", sequenceName = "LEAN.NONRECSORTINGOPTION_SEQ")
@NamedQueries({
	// Rows come back by ascending level, so stored orders 2, 1, 3 are read as 1, 2, 3. Rows with
	// equal order come back in no fixed order among themselves.
	@NamedQuery(name = "NonRecSortingOption.findByProjectAndByPerson",
		query = "SELECT o FROM NonRecSortingOption o WHERE o.project.id = :projectId AND o.person.id = :personId ORDER BY o.order")
})
public class NonRecSortingOption implements Serializable {

	// Stays 0 until persisting takes the next value from LEAN.NONRECSORTINGOPTION_SEQ.
	private long id;
	// Stored verbatim as the column label, for example "Name" or "ETC".
	private String name;
	// True sorts that column from the lowest value up; false sorts it the other way.
	private boolean ascending;
	// The property is named order in JPQL (o.order), while the SQL column is ORD; Lane maps its
	// order the same way.
	private int order;
	private Project project;
	private Person person;

	public NonRecSortingOption() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "NONRECSORTINGOPTION_STORE")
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

	@Column(name = "ASCENDING", nullable = false)
	@NotNull
	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	@Column(name = "ORD", nullable = false)
	@NotNull
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	// Options are scoped to a project and person pair, the two parameters of the query, so the
	// same person keeps separate sort levels in each project.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PROJECT", nullable = false)
	@NotNull
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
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
}
