/*
 * One column a person shows in the non-recurrent item table of a project, by its label ("Name",
 * "ETC"...). ProjectTabState keeps one row per displayed column.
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

// Rows come back in the order they were stored, which is the order the columns were added.
@Entity
@Table(name = "NONRECDISPLAYEDCOLUMN", schema = "LEAN")
@SequenceGenerator(name = "NONRECDISPLAYEDCOLUMN_STORE", sequenceName = "LEAN.NONRECDISPLAYEDCOLUMN_SEQ")
@NamedQueries({
	@NamedQuery(name = "NonRecDisplayedColumn.findByProjectAndByPerson",
		query = "SELECT c FROM NonRecDisplayedColumn c WHERE c.project.id = :projectId AND c.person.id = :personId ORDER BY c.id")
})
public class NonRecDisplayedColumn implements Serializable {

	private long id;
	private String name;
	private Project project;
	private Person person;

	public NonRecDisplayedColumn() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "NONRECDISPLAYEDCOLUMN_STORE")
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
