/*
 * A lane of a methodology's board: an ordered track holding its own states (State.lane) and the
 * item types whose items move through them (ItemType.lane). Lanes are ranked within their
 * methodology by order, stored in column ORD.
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
@Table(name = "LANE", schema = "LEAN")
@SequenceGenerator(name = "LANE_STORE", sequenceName = "LEAN.LANE_SEQ")
@NamedQueries({
	@NamedQuery(name = "Lane.findByMethodologyOrderedByOrder",
		query = "SELECT l FROM Lane l WHERE l.methodology.id = :methodologyId ORDER BY l.order"),
	@NamedQuery(name = "Lane.findByOrder",
		query = "SELECT l FROM Lane l WHERE l.order = :order AND l.methodology.id = :methodologyId"),
	// Null when the methodology has no lane yet.
	@NamedQuery(name = "Lane.findMaxOrder",
		query = "SELECT max(l.order) FROM Lane l WHERE l.methodology.id = :methodologyId")
})
public class Lane implements Serializable {

	private long id;
	private String name;
	private int order;
	private boolean displayedOnBoard;
	private Methodology methodology;

	public Lane() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "LANE_STORE")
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

	@Column(name = "ORD", nullable = false)
	@NotNull
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Column(name = "DISPLAYEDONBOARD", nullable = false)
	@NotNull
	public boolean isDisplayedOnBoard() {
		return displayedOnBoard;
	}

	public void setDisplayedOnBoard(boolean displayedOnBoard) {
		this.displayedOnBoard = displayedOnBoard;
	}

	// Nullable: LaneManagerAction creates a lane without methodology when none is selected.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "METHODOLOGY", nullable = true)
	public Methodology getMethodology() {
		return methodology;
	}

	public void setMethodology(Methodology methodology) {
		this.methodology = methodology;
	}
}
