/*
 * Gives each client request a sequence-generated identity tied to one Client, plus a dismissed
 * flag. The request's wording, value and progress live in ClientRequestState rows that reference
 * it, and its creation date is derived from those rows.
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

/**
 * ClientRequest stores the client requests, identifying them by ID
 */
@Entity
@Table(name = "ClientRequest", schema = "LEAN")
@SequenceGenerator(name="CR_STORE", sequenceName="LEAN.CR_SEQ")
@NamedQueries({
    // The creation date is not stored. It is the earliest timestamp among the request's states,
    // and null when the request has none. findByProject reaches the project through the request's
    // client.
    @NamedQuery(name = "ClientRequest.findCreationDate", query = "SELECT MIN(crs.timestamp) FROM ClientRequestState crs WHERE crs.clientRequest.id = :crId"),
    @NamedQuery(name = "ClientRequest.findByProject", query = "SELECT cr FROM ClientRequest cr WHERE cr.client.project.id = :projectId")
})
public class ClientRequest implements Serializable {

    private long id;
    private Client client;
    // Primitive, so a new request starts not dismissed. The ClientRequestState queries without
    // WithDismissed in their name skip requests where this is true.
    private boolean dismissed;

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "CR_STORE")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CLIENT", nullable = false)
    @NotNull
    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Column(name = "DISMISSED", nullable = false)
    @NotNull
    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

}
