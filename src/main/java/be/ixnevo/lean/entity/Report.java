/*
 * A JasperReports report: its JRXML definition and a name. A built-in report belongs to no project
 * and is offered in every project; the others belong to the project they were uploaded in.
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
@Table(name = "REPORT", schema = "LEAN")
@SequenceGenerator(name = "REPORT_STORE", sequenceName = "LEAN.REPORT_SEQ")
@NamedQueries({
	@NamedQuery(name = "Report.findBuiltIn",
		query = "SELECT r FROM Report r WHERE r.project IS NULL ORDER BY r.name"),
	@NamedQuery(name = "Report.findByProject",
		query = "SELECT r FROM Report r WHERE r.project.id = :projectId ORDER BY r.name")
})
public class Report implements Serializable {

	private long id;
	private String name;
	private byte[] definition;
	private Project project;

	public Report() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "REPORT_STORE")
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

	// The uploaded JRXML bytes, stored as bytea.
	@Column(name = "DEFINITION", nullable = false)
	@NotNull
	public byte[] getDefinition() {
		return definition;
	}

	public void setDefinition(byte[] definition) {
		this.definition = definition;
	}

	// Null for a built-in report.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PROJECT", nullable = true)
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
}
