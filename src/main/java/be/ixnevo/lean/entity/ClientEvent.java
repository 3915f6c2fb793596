/*
 * A dated event in the history of a client (a meeting, a call, a delivery...), with a free
 * description.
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
 * Maps one row of LEAN.CLIENTEVENT, with ids from LEAN.CLIENTEVENT_SEQ. Each event belongs to
 * exactly one client through a required lazy link and carries a required timestamp.
 * getOrderedByDate returns the events of one client, oldest first.
 */
@Entity
@Table(name = "CLIENTEVENT", schema = "LEAN")
@SequenceGenerator(name = "CLIENTEVENT_STORE", sequenceName = "LEAN.CLIENTEVENT_SEQ")
@NamedQueries({
	// Sorting is on the date only, so two events with the same timestamp come back in no fixed
	// order.
	@NamedQuery(name = "ClientEvent.getOrderedByDate",
		query = "SELECT ce FROM ClientEvent ce WHERE ce.client.id = :clientId ORDER BY ce.date")
})
public class ClientEvent implements Serializable {

	private long id;
	private Client client;
	private Date date;
	private String description;

	public ClientEvent() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "CLIENTEVENT_STORE")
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

	// TIMESTAMP keeps the time of day as well as the date. A length of 26 fits text such as
	// "yyyy-mm-dd hh:mm:ss.ffffff". The property is named date while the column is EVENTDATE, so
	// JPQL writes ce.date.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "EVENTDATE", nullable = false, length = 26)
	@NotNull
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	// Optional, and sized at 1024 characters in the generated schema instead of the default 255.
	@Column(name = "DESCRIPTION", length = 1024, nullable = true)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
