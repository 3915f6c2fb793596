/*
 * Local view of the conversation bean that remembers, by id, which person is selected.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;

import javax.ejb.Local;

@Local
public interface PersonSelection
{
    
    public String selectPerson(Person p);

    public void remove();
    
    public Long getPersonId();
    
    public void setPersonId(Long personId);

}
