/*
 * A person's membership of a project over a period, with a comment. An open membership has no end
 * date; removing a person from a project sets the end date and keeps the row.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;
import java.util.Date;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.validator.NotNull;

// findByProject lists every membership of the project, ended ones included, by person and start.
@Entity
@Table(name = "PERSONINPROJECT", schema = "LEAN")
@SequenceGenerator(name = "PERSONINPROJECT_STORE", sequenceName = "LEAN.PERSONINPROJECT_SEQ")
@NamedQueries({
	// Sorting on pip.person.login joins Person. A person who left and rejoined gets consecutive
	// rows, with the older start date first.
	@NamedQuery(name = "PersonInProject.findByProject",
		query = "SELECT pip FROM PersonInProject pip WHERE pip.project.id = :projectId ORDER BY pip.person.login, pip.startDate")
})
public class PersonInProject implements Serializable {

	// Stays 0 until persisting takes the next value from LEAN.PERSONINPROJECT_SEQ.
	private long id;
	private Person person;
	private Project project;
	private Date startDate;
	private Date endDate;
	private String comment;

	public PersonInProject() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PERSONINPROJECT_STORE")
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

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PROJECT", nullable = false)
	@NotNull
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	// A TIMESTAMP, so the start keeps its time of day. The length of 26 fits "yyyy-mm-dd
	// hh:mm:ss.ffffff".
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "STARTDATE", nullable = false, length = 26)
	@NotNull
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	// Null means open. Project.findByPerson counts a membership as current while endDate is null
	// or later than CURRENT_TIMESTAMP. A membership ending tomorrow therefore still lists the
	// project today, and one that ended an hour ago does not.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "ENDDATE", nullable = true, length = 26)
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	// Optional free text, with the JPA default length of 255.
	@Column(name = "COMMENT", nullable = true)
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
