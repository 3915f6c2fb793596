/*
 * A type of item (feature, bug fix, recurrent task...). Its lane gives the states its items move
 * through; recurrent types are the ones RecurrentItemManager handles.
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

// The methodology queries reach the methodology through the type's lane.
@Entity
@Table(name = "ITEMTYPE", schema = "LEAN")
@SequenceGenerator(name = "ITEMTYPE_STORE", sequenceName = "LEAN.ITEMTYPE_SEQ")
@NamedQueries({
	// There are two families of three queries, by lane id and by methodology id, each giving all
	// types, only non-recurrent types or only recurrent types, sorted by name. The methodology
	// forms navigate it.lane.methodology, which is an inner join. A type whose lane is null is
	// therefore never returned by any of the six queries.
	@NamedQuery(name = "ItemType.findByLaneOrderedByName",
		query = "SELECT it FROM ItemType it WHERE it.lane.id = :laneId ORDER BY it.name"),
	@NamedQuery(name = "ItemType.findNonRecurrentByLaneOrderedByName",
		query = "SELECT it FROM ItemType it WHERE it.lane.id = :laneId AND it.recurrent = FALSE ORDER BY it.name"),
	@NamedQuery(name = "ItemType.findRecurrentByLaneOrderedByName",
		query = "SELECT it FROM ItemType it WHERE it.lane.id = :laneId AND it.recurrent = TRUE ORDER BY it.name"),
	@NamedQuery(name = "ItemType.findByMethodologyOrderedByName",
		query = "SELECT it FROM ItemType it WHERE it.lane.methodology.id = :methodologyId ORDER BY it.name"),
	@NamedQuery(name = "ItemType.findNonRecurrentByMethodologyOrderedByName",
		query = "SELECT it FROM ItemType it WHERE it.lane.methodology.id = :methodologyId AND it.recurrent = FALSE ORDER BY it.name"),
	@NamedQuery(name = "ItemType.findRecurrentByMethodologyOrderedByName",
		query = "SELECT it FROM ItemType it WHERE it.lane.methodology.id = :methodologyId AND it.recurrent = TRUE ORDER BY it.name")
})
public class ItemType implements Serializable {

	// Stays 0 until persisting takes the next value from LEAN.ITEMTYPE_SEQ.
	private long id;
	private String name;
	private boolean recurrent;
	private Lane lane;

	public ItemType() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ITEMTYPE_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// Name is the sort key of all six queries, so renaming a type moves it within every list.
	@Column(name = "NAME", nullable = false)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// The column is not null, so each type falls in exactly one of the recurrent and non-recurrent
	// lists. @NotNull on a primitive never fails.
	@Column(name = "RECURRENT", nullable = false)
	@NotNull
	public boolean isRecurrent() {
		return recurrent;
	}

	public void setRecurrent(boolean recurrent) {
		this.recurrent = recurrent;
	}

	// Callers check it for null (ItemDetailsManagerAction), so it is optional.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LANE", nullable = true)
	public Lane getLane() {
		return lane;
	}

	// Setting the lane to null keeps the type but removes it from all six queries.
	public void setLane(Lane lane) {
		this.lane = lane;
	}
}
