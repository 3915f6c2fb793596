package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Assignment;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Lane;
import be.ixnevo.lean.entity.Methodology;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Role;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Tag;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.Events;
import org.jboss.seam.faces.FacesMessages;

@Stateless
@Name("methodChecker")
public class MethodCheckerAction implements MethodChecker {

	@In
	private EntityManager em;

	@In
	private FacesMessages facesMessages;

	@In(create = true)
	private Project project;
	
	@In
	private Events events;

	// The lane that initMethod fills with the default states and item types
	private Lane lane;

	/*
	 * @see be.ixnevo.lean.session.MethodChecker#hasMethod()
	 */
	public boolean hasMethod() {
		Methodology method = project.getMethodology();
		// The lanes, roles and tags made in this conversation are not in the loaded collections; the
		// methodology is found by its id, as the project's may be detached after a failed request
		method = em.find(Methodology.class, method.getId());
		em.refresh(method);

		return !method.getLanes().isEmpty() || !method.getRoles().isEmpty()
				|| !method.getTags().isEmpty();
	}

	/**
	 * Create a state in the default lane of the current methodology. The state
	 * is not added to the lane's collection
	 * 
	 * @param name
	 *            the name
	 * @param order
	 *            the order
	 * @param showInKanban
	 *            display on the board?
	 * @return the state persisted
	 */
	private State createState(String name, int order, boolean showInKanban) {
		State s = new State();
		s.setName(name);
		s.setOrder(order);
		s.setDisplayedOnBoard(showInKanban);
		s.setLane(lane);
		s.setMaxItems(5);
		s.setColor("#8080FF");

		em.persist(s);

		return s;
	}

	/**
	 * Create an item type for the current methodology
	 * 
	 * @param name
	 *            the name
	 */
	private ItemType createItemType(String name) {
		return createItemType(name, false);
	}

	/**
	 * Create an item type for the current methodology
	 * 
	 * @param name
	 *            the name
	 * @param recurrent
	 *            is the item type recurrent ?
	 */
	private ItemType createItemType(String name, boolean recurrent) {
		ItemType it = new ItemType();

		it.setName(name);
		it.setRecurrent(recurrent);
		it.setLane(lane);

		em.persist(it);

		return it;
	}

	/**
	 * Create a role for the current methodology
	 * 
	 * @param name
	 *            the name
	 * @param color
	 *            the color
	 */
	private Role createRole(String name, String color) {
		Role r = new Role();

		r.setName(name);
		r.setColor(color);
		r.setMethodology(project.getMethodology());

		em.persist(r);

		return r;
	}

	/**
	 * Create a tag for the current methodology
	 * 
	 * @param name
	 *            the name
	 * @param color
	 *            the color
	 * @return the persisted tag
	 */
	private Tag createTag(String name, String color) {
		Tag t = new Tag();

		t.setName(name);
		t.setColor(color);
		t.setMethodology(project.getMethodology());

		em.persist(t);

		return t;
	}

	/**
	 * Create an assignment for a methodology
	 * 
	 * @param s
	 *            the state
	 * @param r
	 *            the role
	 * @param forReview
	 *            is the assignment a review?
	 * @param comment
	 *            the comment
	 * @return the persisted assignment
	 */
	private Assignment createAssignment(State s, Role r, boolean forReview,
			String comment) {
		Assignment a = new Assignment();

		a.setState(s);
		a.setRole(r);
		a.setForReview(forReview);
		a.setComment(comment);

		em.persist(a);

		return a;
	}

	/*
	 * @see be.ixnevo.lean.session.MethodChecker#initMethod()
	 */
	public void initMethod() {
		State s;

		lane = new Lane();
		lane.setMethodology(project.getMethodology());
		lane.setName("Default");
		lane.setOrder(1);
		em.persist(lane);

		// create roles
		Role assignee = createRole("Assignee", "#8080FF");
		Role reviewer = createRole("Reviewer", "#80FF80");
		// param: name, order, displayedOnBoard
		s = createState("Backlog", 1, false);
		createAssignment(s, assignee, false, "Pick from the backlog based on priority");

		s = createState("Requirements", 2, true);
		createAssignment(s, assignee, false, "Write the requirements");
		createAssignment(s, reviewer, true, "Review the requirements");
		
		s = createState("Envisioning", 3, true);
		createAssignment(s, assignee, false, "Envision the solution");
		createAssignment(s, reviewer, true, "Review the envisioning");

		s = createState("Design and Develop", 4, true);
		createAssignment(s, assignee, false, "Design and develop the solution");
		createAssignment(s, reviewer, true, "Review the design and the development description");

		s = createState("External QA", 5, true);
		createAssignment(s, reviewer, false, "Perform the QA of the solution");

		s = createState("Release", 6, true);
		createAssignment(s, assignee, false, "Prepare the solution release");

		s = createState("Final QA", 7, true);
		createAssignment(s, reviewer, false, "Install and test the solution in packaging");

		s = createState("Delivered", 8, false);
		createAssignment(s, assignee, false, "Deliver the solution");

		// create item types
		createItemType("Migration");
		createItemType("New feature");
		createItemType("Bug fix");
		createItemType("Study");
		createItemType("Recurrent", true);

		// create tags
		createTag("Blocked", "#FF4444");
		createTag("Frozen", "#8080FF");
		
		events.raiseEvent("LaneChanged");
		events.raiseEvent("RoleChanged");
		events.raiseEvent("StateChanged");
		events.raiseEvent("AssignmentChanged");
		events.raiseEvent("ItemTypeChanged");
		events.raiseEvent("TagChanged");
		

		this.facesMessages.add("The default method has been initiated");
	}

}
