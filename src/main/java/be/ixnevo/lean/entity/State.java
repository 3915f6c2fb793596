/*
 * Defines a board state within a lane, stored in LEAN.STATE, with states ranked inside their lane
 * by the integer order property held in column ORD. The first state of a lane is the one with the
 * lowest order and the final state is the one with the highest. Navigation to the next or previous
 * state looks for order plus or minus one in the same lane. Each state owns a lazily loaded,
 * cascaded set of ItemState rows through their state property. Mapping sits on the getters, so
 * persistence goes through these accessors.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.validator.NotNull;

@Entity
@Table(name = "STATE", schema = "LEAN")
@SequenceGenerator(name = "STATE_STORE", sequenceName = "LEAN.STATE_SEQ")
@NamedQueries({
        // findFinal correlates max(order) per lane, so it returns one final state for each lane of
        // the given methodology. findMaxOrder yields null for a lane with no states. findByName is
        // not limited to one lane and can return several states. findNext and findPrevious only
        // work when orders in a lane are consecutive. For example, with orders 1, 2 and 4,
        // findNext from order 2 looks for 3 and finds nothing.
        @NamedQuery(name = "State.findFinal",
                query = "SELECT s FROM State s WHERE " //
                        + "s.order = " //
                        + "(SELECT max(s2.order) FROM State s2 WHERE s2.lane.id = s.lane.id) AND " //
                        + "     s.lane.methodology.id = :methodologyId"),
        @NamedQuery(name = "State.findAfterOrder",
                query = "SELECT s FROM State s " + "WHERE s.order > :order AND " + "s.lane.id = :laneId "
                        + "ORDER BY s.order"),
        @NamedQuery(name = "State.getDisplayed",
                query = "SELECT s FROM State s " //
                        + "WHERE s.displayedOnBoard = true AND s.lane.id = :laneId "
                        + "ORDER BY s.order"),
        @NamedQuery(name = "State.findMaxOrder",
                query = "SELECT max(s.order) FROM State s " + "WHERE s.lane.id = :laneId"),
        @NamedQuery(name = "State.findByMethodologyOrderedByOrder",
                query = "SELECT s FROM State s " + "WHERE s.lane.methodology.id = :methodologyId " + "ORDER BY s.order"),
        @NamedQuery(name = "State.findByLaneOrderedByOrder",
                query = "SELECT s FROM State s " + "WHERE s.lane.id = :laneId " + "ORDER BY s.order"),
        @NamedQuery(name = "State.findByName", query = "SELECT s FROM State s WHERE s.name = :name"),
        @NamedQuery(name = "State.findByNameAndLaneId",
                query = "SELECT s FROM State s WHERE s.name = :name and s.lane.id= :laneId"),
        @NamedQuery(name = "State.findByOrder",
                query = "SELECT s FROM State s " + "WHERE s.order = :order AND " + "s.lane.id = :laneId"),
        @NamedQuery(name = "State.findNext",
                query = "SELECT n FROM State c, State n " + " WHERE c.id = :stateId AND "
                        + "       n.lane.id = c.lane.id AND " + "       n.order = c.order+1"),
        @NamedQuery(name = "State.findPrevious",
                query = "SELECT p FROM State c, State p " + " WHERE c.id = :stateId AND "
                        + "       p.lane.id = c.lane.id AND " + "       p.order = c.order-1"),
        @NamedQuery(name = "State.findFinalForSpecificLane",
                query = "SELECT s FROM State s WHERE " //
                        + "s.order = " //
                        + "(SELECT max(s2.order) FROM State s2 WHERE s2.lane.id= :laneId) AND " //
                        + "s.lane.id = :laneId"),
        @NamedQuery(name = "State.findFirstForSpecificLane",
                query = "SELECT s FROM State s WHERE " //
                        + "s.order = " //
                        + "(SELECT min(s2.order) FROM State s2 WHERE s2.lane.id= :laneId) AND " //
                        + "s.lane.id = :laneId")})
public class State implements Serializable {

    private long id;
    private String name;
    // This is the position within the lane and is mapped to column ORD, while JPQL refers to it as
    // order. findByOrder expects at most one state per order value in a lane, and nothing in this
    // class enforces that.
    private int order;
    private boolean displayedOnBoard;
    private String description;
    private String url;
    private String color;
    // This is a primitive int, so it reads as 0 when never set.
    private int maxItems;

    private Lane lane;
    private Set<ItemState> itemStates = new HashSet<>(0);

    public State() {}

    // Neither short constructor sets order, color or lane. Color and lane are non-null columns and
    // must be set before saving.
    public State(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public State(long id, String name, Set<ItemState> itemStates) {
        this.id = id;
        this.name = name;
        this.itemStates = itemStates;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "STATE_STORE")
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @NotNull
    @Column(name = "NAME", nullable = false)
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NotNull
    @Column(name = "ORD", nullable = false)
    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @NotNull
    @Column(name = "DISPLAYEDONBOARD", nullable = false)
    public boolean isDisplayedOnBoard() {
        return this.displayedOnBoard;
    }

    public void setDisplayedOnBoard(boolean displayedOnBoard) {
        this.displayedOnBoard = displayedOnBoard;
    }

    @Column(name = "DESCRIPTION", nullable = true)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Column(name = "URL", nullable = true)
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Column(name = "MAXITEMS", nullable = true)
    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    @NotNull
    @Column(name = "COLOR", nullable = false)
    public String getColor() {
        return color;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    // The LANE column is non-null, and every query in this class scopes states by this lane's id.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LANE", nullable = false)
    public Lane getLane() {
        return this.lane;
    }

    public void setLane(Lane lane) {
        this.lane = lane;
    }

    // With CascadeType.ALL, removing a state also removes the ItemState rows that point to it.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY,
            mappedBy = "state")
    public Set<ItemState> getItemstates() {
        return this.itemStates;
    }

    public void setItemstates(Set<ItemState> itemStates) {
        this.itemStates = itemStates;
    }
}
