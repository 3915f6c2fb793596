/*
 * A security group: the set of group roles (GroupRole) of one project or one client. Projects and
 * clients each get a new, empty group when they are created.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "GRP", schema = "LEAN")
@SequenceGenerator(name = "GRP_STORE", sequenceName = "LEAN.GRP_SEQ")
public class Grp implements Serializable {

	private long id;

	public Grp() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "GRP_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
