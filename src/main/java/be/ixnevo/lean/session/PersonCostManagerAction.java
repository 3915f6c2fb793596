/*
 * Manages the cost periods of the selected person on the injected project. The form edits two
 * dates, since and to. save and create turn these into Week entities, then check that no other
 * cost period of the same person and project overlaps them. On overlap a warning is shown and the
 * inherited save or create is skipped, so nothing is stored.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.PersonCost;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Week;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.ejb.Stateful;
import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Name("personCostManager")
@Stateful 
@Scope(ScopeType.CONVERSATION)
public class PersonCostManagerAction extends AbstractManager<PersonCost> implements PersonCostManager {

	public String getManagedEntityName() {
		return "PersonCost";
	}

	/**
	 * The person is loaded by the id held in personSelection. The start week comes from
	 * utilities.getMondayOf applied to today, and the end week from the date seven days ahead.
	 * Both weeks are obtained through getOrCreateWeek.
	 */
	@Override
	protected PersonCost newInstance() {
		PersonCost pc = new PersonCost();
		pc.setPerson(em.find(Person.class, personSelection.getPersonId()));
		pc.setProject(project);
		Calendar monday = utilities.getMondayOf(new GregorianCalendar());
		Calendar nextMonday = new GregorianCalendar();
		nextMonday.add(Calendar.DAY_OF_YEAR, 7);
		pc.setStartWeek(utilities.getOrCreateWeek(monday.getTime()));
		pc.setEndWeek(utilities.getOrCreateWeek(nextMonday.getTime()));
		return pc;
	}

	/**
	 * personSelection and project decide whose costs on which project are handled; newInstance and
	 * overlaps both use them.
	 */
	@In private PersonSelection personSelection;
	@In private Project project;
	@In(create=true) private Utilities utilities;

    @In(create=true) private Factories factories;
	public PersonCost getSelected() {
		return factories.getPersonCostByPersonSelected();
	}

	private Date since;
	private Date to;
	/**
	 * Runs after the inherited edit, then seeds since and to from the first day of current's start
	 * and end weeks; relink reads them back on save.
	 */
	@Override
	public void edit() {
		super.edit();
		since = utilities.getFirstDayOf(current.getStartWeek()).getTime();
		to = utilities.getFirstDayOf(current.getEndWeek()).getTime();
	}
	
	@In private FacesMessages facesMessages;
	
	/**
	 * Queries the cost periods of the selected person and project against pc's start and end
	 * weeks, given as year and week number. Any result left after removing pc counts as an
	 * overlap.
	 */
	@SuppressWarnings("unchecked")
	private boolean overlaps(PersonCost pc) {
		List<PersonCost> overlappingPersonCost = em.createNamedQuery("PersonCost.findByProjectPersonAndWeeks")
				.setParameter("personId", personSelection.getPersonId())
				.setParameter("projectId", project.getId())
				.setParameter("startYear", pc.getStartWeek().getYear())
				.setParameter("startNumber", pc.getStartWeek().getNumber())				
				.setParameter("endYear", pc.getEndWeek().getYear())
				.setParameter("endNumber", pc.getEndWeek().getNumber())
				.getResultList();
		overlappingPersonCost.remove(pc); // an edited period does not overlap itself
		return overlappingPersonCost != null && !overlappingPersonCost.isEmpty();
	}
	
	/**
	 * The weeks are saved before relink, so that a rejected edit puts them back on current instead
	 * of leaving the rejected range on the entity.
	 */
	@Override
	public void save() {
		Week startWeek = current.getStartWeek();
		Week endWeek = current.getEndWeek();
		// relink must run before overlaps, because the check reads current's weeks.
		relink();
		if (overlaps(current)) {
			current.setStartWeek(startWeek);
			current.setEndWeek(endWeek);
			facesMessages.addFromResourceBundle(FacesMessage.SEVERITY_WARN, "message_overlapping_period");
			return;
		}
		super.save();
	}

	/**
	 * Same check as save, but the earlier weeks are not put back, so on overlap current keeps the
	 * weeks built from since and to.
	 */
	@Override
	public void create() {
		relink();
		if (overlaps(current)) {
			facesMessages.addFromResourceBundle(FacesMessage.SEVERITY_WARN, "message_overlapping_period");
			return;
		}
		super.create();
	}

	/**
	 * Replaces current's start and end weeks with the Week entities that getOrCreateWeek returns
	 * for since and to.
	 */
	private void relink() {
		current.setStartWeek(utilities.getOrCreateWeek(since));
		current.setEndWeek(utilities.getOrCreateWeek(to));
	}
	
	public Date getSince() {
		return since;
	}

	public void setSince(Date since) {
		this.since = since;
	}
	
	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}
}
