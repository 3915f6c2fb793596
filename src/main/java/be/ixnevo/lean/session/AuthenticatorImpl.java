/*
 * Checks a login against stored persons and publishes the matching person into the session scope.
 * authenticate queries by the submitted username and password. On a match it stores the person
 * and, when exactly one project is linked to that person, selects that project. updateCurrentUser
 * runs on each "PersonChanged" event and reloads the session's person so that edits become
 * visible.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.log.Log;
import org.jboss.seam.security.Credentials;
import org.jboss.seam.security.Identity;

@Stateless
@Name("authenticator")
public class AuthenticatorImpl implements Authenticator
{

   @Logger Log log;

   @In Identity identity;

   @In Credentials credentials;

   @In(create=true) private ProjectSelection projectSelection;

   /**
    * Optional on both sides. It is absent before login, and once assigned it is outjected to the
    * session after each call.
    */
   @In(create = true, required = false)
   @Out(required = false, scope = ScopeType.SESSION)
    private Person person;

@In EntityManager em;

   public boolean authenticate()
   {
      log.info("Authentication of "  + identity.getCredentials().getUsername());
      List results = em.createNamedQuery("Person.findAuthenticated").setParameter("login", credentials.getUsername()).setParameter("password", credentials.getPassword()).getResultList();
      // No matching person means the login is refused.
      if(results.size() == 0) return false;
      // If the query returns several persons, only the first is used.
      person = (Person) results.get(0);
      List<Project> projects = em.createNamedQuery("Project.findByPerson").setParameter("personId",
                person.getId()).getResultList();
        // A person with exactly one project gets it selected at once. With zero projects or
        // several, the choice is left open.
        if (projects.size() == 1) {
            projectSelection.setProjectId(projects.get(0).getId());
        }
      
      return true;
   }

   @Observer(value = "PersonChanged")
   public void updateCurrentUser() {
       // Does nothing unless someone is logged in with a positive id. Otherwise it replaces the
       // session copy with the person as loaded by id.
       if (person != null && person.getId() > 0) {
           person = em.find(Person.class, person.getId());
       }
   }

}
