/*
 * A resource the security model guards, named after the entity or page it stands for (for example
 * "ActivityReport"); grants give a group role a permission on it.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.validator.NotNull;

@Entity
@Table(name = "RESOURCE", schema = "LEAN")
@SequenceGenerator(name = "RESOURCE_STORE", sequenceName = "LEAN.RESOURCE_SEQ")
@NamedQueries({
	@NamedQuery(name = "Resource.findAll", query = "SELECT r FROM Resource r ORDER BY r.name")
})
public class Resource implements Serializable {

	private long id;
	private String name;

	public Resource() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "RESOURCE_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "NAME", nullable = false, unique = true)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
