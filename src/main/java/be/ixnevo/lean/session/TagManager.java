/*
 * Local EJB view of the tag manager, adding nothing to the generic Manager contract for Tag
 * entities.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Tag;

import javax.ejb.Local;

@Local
public interface TagManager extends Manager<Tag> {

}
