/*
 * Holds the create, edit, save and delete cycle shared by the session managers. Each manager keeps
 * one current entity and an action flag (EDIT, CREATE or null) that views can read. After each
 * write it raises an event named after the managed entity plus "Changed", so observers can
 * rebuild.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.core.Events;

/**
 * Basic manager for lean.
 */
public abstract class AbstractManager<T> implements Manager<T> {

    public static final String EDIT = "EDIT";
    public static final String CREATE = "CREATE";

    protected T current;

    @In protected Events events;
    @In protected EntityManager em;

    protected String action;

    /**
     * The object that we manage
     */
    public T getCurrent() {
        // Lazily builds a fresh instance so views bound to current never see null.
        if (this.current == null) {
            current = newInstance();
        }
        return current;
    }

    public void setCurrent(T current) {
        this.current = current;
    }

    public String getAction() {
        return action;
    }

    public void edit() {
        current = getSelected();
        action = EDIT;
    }

    public void cancel() {
        action = null;
    }

    public void save() {
        em.merge(current);
        events.raiseEvent(getManagedEntityName() + "Changed");
        action = null;
    }

    public void add() {
        current = newInstance();
        action = CREATE;
    }

    public void create() {
        em.persist(current);
        events.raiseEvent(getManagedEntityName() + "Changed");
        action = null;
    }

    protected abstract T newInstance();

    public void delete() {
        // getSelected() may return a detached entity; merging first gives remove() a managed
        // instance, which JPA requires.
        T selected = em.merge(getSelected());
        em.remove(selected);
        events.raiseEvent(getManagedEntityName() + "Changed");
        action = null;
    }

    /**
     * Empty body; the annotations let the container end the stateful bean when Seam destroys the
     * component.
     */
    @Remove
    @Destroy
    public void remove() {
    }
}
