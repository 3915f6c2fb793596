/*
 * Stores snapshots of a client request. One ClientRequest can have many rows, each with its own
 * timestamp, and the newest row is treated as the request's current name, description, value,
 * wished date, comment and linked Item. Nearly every named query selects current rows with a NOT
 * EXISTS test for a newer row of the same request, and most also drop dismissed requests unless
 * WithDismissed is in the query name. Some queries join ItemState with the same newest-row pattern
 * to see where the linked Item stands, treating the highest State order in a lane as that lane's
 * final step.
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

/**
 * A row is current only when no row of the same request has a later timestamp. With states at t1,
 * t2 and t3 only t3 is kept, and two rows sharing the newest timestamp are both kept. So
 * findLatestByCR can return several rows or none, and findByCR returns the whole history oldest
 * first. findRecentlyChangedByProject is the one project query that returns every row newer than
 * :startDate, current or not and dismissed or not, newest first.
 */
@Entity
@Table(name = "ClientRequestState", schema = "LEAN")
@SequenceGenerator(name = "CRS_STORE", sequenceName = "LEAN.CRS_SEQ")
@NamedQueries({
    // getNbrPendingByClient counts current states with no linked item. getNbrActiveByClient counts
    // current states whose item's newest ItemState is below the highest State order of its lane;
    // the NonFinal queries keep the same not-yet-final states. States without an item never match
    // these queries because of the join with ItemState. findByVersion matches only the version of
    // the item's newest ItemState. Project queries reach the project through
    // clientRequest.client.project. findByItem and the project and version queries sort by name,
    // while findByClient sorts by timestamp.
    @NamedQuery(name = "ClientRequestState.findByClient", query = "SELECT crs FROM ClientRequestState crs, ClientRequest cr "
            + " WHERE crs.clientRequest.id = cr.id AND"
            + "       cr.client.id = :clientId AND "
            + "       cr.dismissed = FALSE AND "
            + "       NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp) "
            + " ORDER BY crs.timestamp"),
    @NamedQuery(name = "ClientRequestState.getNbrPendingByClient", query = "SELECT count(crs) FROM ClientRequestState crs, ClientRequest cr "
            + " WHERE crs.clientRequest.id = cr.id "
            + "       AND cr.client.id = :clientId "
            + "       AND cr.dismissed = FALSE "
            + "       AND crs.item is null "
            + "       AND NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp)"),
    @NamedQuery(name = "ClientRequestState.getNbrActiveByClient", query = "SELECT count(crs) FROM ClientRequestState crs, ItemState itemState, ClientRequest cr "
            + " WHERE crs.clientRequest.id = cr.id "
            + "       AND cr.client.id = :clientId "
            + "       AND crs.item = itemState.item "
            + "       AND cr.dismissed = FALSE "
            + "       AND NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE itemState.item = is2.item AND is2.timestamp > itemstate.timestamp)"
            + "       AND itemState.state.order < (SELECT MAX(s.order) FROM State s WHERE s.lane = itemState.state.lane)"
            + "       AND NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp)"),
    @NamedQuery(name = "ClientRequestState.findLatestByCR", query = "SELECT crs FROM ClientRequestState crs "
            + " WHERE crs.clientRequest.id = :crId AND "
            + "       NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp) "),
    @NamedQuery(name = "ClientRequestState.findByCR", query = "SELECT crs FROM ClientRequestState crs "
            + " WHERE crs.clientRequest.id = :crId "
            + " ORDER BY crs.timestamp"),
    @NamedQuery(name = "ClientRequestState.findByItem", query = "SELECT crs FROM ClientRequestState crs "
            + " WHERE crs.item.id = :itemId AND "
            + "       crs.clientRequest.dismissed = FALSE AND "
            + "       NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp) "
            + " ORDER BY crs.name"),
    @NamedQuery(name = "ClientRequestState.findByProject", query = "SELECT crs FROM ClientRequestState crs, ClientRequest cr "
            + "WHERE crs.clientRequest.id = cr.id AND "
            + "      crs.clientRequest.client.project.id = :projectId AND "
            + "      cr.dismissed = FALSE AND "
            + "      NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp)"
            + " ORDER BY crs.name"),
    @NamedQuery(name = "ClientRequestState.findByProjectWithDismissed", query = "SELECT crs FROM ClientRequestState crs, ClientRequest cr "
            + "WHERE crs.clientRequest.id = cr.id AND "
            + "      crs.clientRequest.client.project.id = :projectId AND "
            + "      NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp)"
            + " ORDER BY crs.name"),
    @NamedQuery(name = "ClientRequestState.findByProjectNonFinal", query = "SELECT crs FROM ClientRequestState crs, ClientRequest cr, ItemState i "
            + "WHERE crs.clientRequest.id = cr.id AND "
            + "      crs.clientRequest.client.project.id = :projectId AND "
            + "      cr.dismissed = FALSE AND "
            + "      NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp) AND "
            + "      crs.item = i.item AND "
            + "      NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND "
            + "      NOT(i.state.order = (SELECT MAX(s.order) FROM State s WHERE s.lane = i.state.lane)) "
            + " ORDER BY crs.name"),
    @NamedQuery(name = "ClientRequestState.findByProjectNonFinalWithDismissed", query = "SELECT crs FROM ClientRequestState crs, ClientRequest cr, ItemState i "
            + "WHERE crs.clientRequest.id = cr.id AND "
            + "      crs.clientRequest.client.project.id = :projectId AND "
            + "      NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp) AND "
            + "      crs.item = i.item AND "
            + "      NOT EXISTS(SELECT is2.id FROM ItemState is2 WHERE i.item = is2.item AND is2.timestamp > i.timestamp) AND "
            + "      NOT(i.state.order = (SELECT MAX(s.order) FROM State s WHERE s.lane = i.state.lane)) "
            + " ORDER BY crs.name"),
    @NamedQuery(name = "ClientRequestState.findByVersion", query = "SELECT crs FROM ClientRequestState crs, ClientRequest cr, Item it, ItemState its "
            + "WHERE crs.item.id = it.id AND "
            + "      its.item.id = it.id AND "
            + "      NOT EXISTS(SELECT its2.id FROM ItemState its2 WHERE its2.item.id = it.id AND its2.timestamp > its.timestamp) AND "
            + "      its.version.id = :versionId AND "
            + "      crs.clientRequest.id = cr.id AND "
            + "       cr.dismissed = FALSE AND "
            + "      NOT EXISTS(SELECT crs2.id FROM ClientRequestState crs2 WHERE crs.clientRequest = crs2.clientRequest AND crs2.timestamp > crs.timestamp) "
            + "ORDER BY crs.name"),
    @NamedQuery(name = "ClientRequestState.findRecentlyChangedByProject", query = "SELECT crs "
            + " FROM ClientRequestState crs "
            + " WHERE crs.clientRequest.client.project.id = :projectId AND "
            + "   crs.timestamp > :startDate "
            + " ORDER BY crs.timestamp DESC")
})
public class ClientRequestState implements Serializable {

    private long id;
    private ClientRequest clientRequest;
    private Person person;
    // Every NOT EXISTS comparison uses this value, and its order, not the id, decides which row of
    // a request is current.
    private Date timestamp;
    private Date wishedDate;
    private String name;
    private String description;
    // Primitive, so a row built without setting it persists 0.
    private int value;
    private String comment;
    // Nullable link; a null item is exactly what getNbrPendingByClient counts as pending.
    private Item item;

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "CRS_STORE")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // Required. Every NOT EXISTS test compares rows through this reference, so it decides which
    // rows compete to be current.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CLIENTREQUEST", nullable = false)
    @NotNull
    public ClientRequest getClientRequest() {
        return clientRequest;
    }

    public void setClientRequest(ClientRequest clientRequest) {
        this.clientRequest = clientRequest;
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

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIMESTAMP", nullable = false, length = 26)
    @NotNull
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "WISHEDDATE", nullable = true, length = 26)
    public Date getWishedDate() {
        return wishedDate;
    }

    public void setWishedDate(Date wishedDate) {
        this.wishedDate = wishedDate;
    }

    @Column(name = "NAME")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "DESCRIPTION")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Column(name = "VALUE")
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Column(name = "COMMENT")
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    // Lazy like the other links. The active and NonFinal queries join through this column to
    // ItemState rather than loading the Item.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ITEM")
    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

}
