/*
 * Builds a new project with its own default methodology and an empty group, puts the injected
 * person in it, then applies a permission template and gives that person the project admin group
 * role. create() drives everything in one pass. It persists the methodology, which initMethod
 * fills with roles, two lanes, their states, assignments, item types and tags, all named from the
 * injected messages map. It then persists the group, the project and a PersonInProject, and
 * flushes before the security calls that work from the project id. The bean is conversation
 * scoped, so the name given through setName stays until create() is called in a later request.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Assignment;
import be.ixnevo.lean.entity.GroupRole;
import be.ixnevo.lean.entity.Grp;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Lane;
import be.ixnevo.lean.entity.Methodology;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.PersonInProject;
import be.ixnevo.lean.entity.PersonRole;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Role;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Tag;

import java.util.Date;
import java.util.Map;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Events;

/**
 * This stateful session bean should be used to create a new project
 * with a bunch of picklist items and permissions including a group and life cycle.
 * The names of the picklist items are taken from the localized messages.
 */
@Name("projectCreator")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ProjectCreatorAction implements ProjectCreator {

	/**
	 * Project name kept across the requests of the conversation; create() copies it into the new
	 * project without any check, so a null or empty name reaches persist as it is.
	 */
	private String name;
	
	@In
	private Person person;
	
	@In(create = true)
	private ProjectSelection projectSelection;
	
	@In(create = true)
	private SecurityModel security;
		
	@In
	private EntityManager em;
	
	@In
	private Events events;
	
	@In
	private Map<String, String> messages;

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String create() {
        // The methodology and all its children are persisted before the project exists; the
        // project then only links to them.
        Methodology defaultMethodology = createDefaultMethodology();
        Grp defaultGrp = createDefaultGroup();
        Project project = new Project();
        project.setName(name);
        project.setMethodology(defaultMethodology);
        project.setGrp(defaultGrp);
        em.persist(project);
		PersonInProject pip = new PersonInProject();
		pip.setStartDate(new Date());
		pip.setPerson(person);
        pip.setProject(project);
        em.persist(pip);
        
        // Writes the pending inserts so the project and its links are in the database before the
        // security calls below, which receive nothing but the project id.
        em.flush();
        projectSelection.setProjectId(project.getId());
        // Both literal names, the template here and the role on the next line, are passed as they
        // stand; the role is looked up by name within the new project only.
        security.applyTemplate("All admin", project.getId());
        GroupRole adminRole = security.findGroupRole("Project Admin", project.getId());
        PersonRole personRole = new PersonRole();
        personRole.setRole(adminRole);
        personRole.setPerson(person);
        em.persist(personRole);
        // Raised only after the project, membership and admin role are all persisted, so listeners
        // see the finished project.
        events.raiseEvent("ProjectChanged");
		// select() drops the cached project while keeping the id set above, so the next lookup
		// loads the new project; its outcome becomes this method's result.
		return projectSelection.select();
	}

	private Methodology createDefaultMethodology() {
		Methodology methodology = new Methodology();
		methodology.setName("default");
		methodology.setDismissed(false);
		em.persist(methodology);
		initMethod(methodology);
		
		return methodology;
	}

	/**
	 * The group is persisted with no fields set; permissions are attached later through the
	 * template.
	 */
	private Grp createDefaultGroup() {
		Grp grp = new Grp();
        em.persist(grp);
        return grp;
	}

	
	private Lane createLane(Methodology methodology, String name, int order) {
		Lane lane = new Lane();
		lane.setMethodology(methodology);
		lane.setName(name);
		lane.setOrder(order);
		em.persist(lane);
		
		return lane;
	}
	
	/**
	 * Every state gets the same limit of five items; showInKanban decides whether the state is
	 * drawn on the board.
	 */
	private State createState(Lane lane, String name, int order, boolean showInKanban, String color) {
		State s = new State();
		s.setName(name);
		s.setOrder(order);
		s.setDisplayedOnBoard(showInKanban);
		s.setLane(lane);
		s.setMaxItems(5);
		s.setColor(color);
		em.persist(s);
		
		return s;
	}
	
	private ItemType createItemType(Lane lane, String name) {
		return createItemType(lane, name, false);
	}
	
	/**
	 * Only the recurrent flag differs from the two-argument overload, which passes false.
	 */
	private ItemType createItemType(Lane lane, String name, boolean recurrent) {
		ItemType it = new ItemType();
		it.setName(name);
		it.setRecurrent(recurrent);
		it.setLane(lane);
		em.persist(it);
		
		return it;
	}
	
	private Role createRole(Methodology methodology, String name, String color) {
		Role r = new Role();
		r.setName(name);
		r.setColor(color);
		r.setMethodology(methodology);
		em.persist(r);
		
		return r;
	}
	
	private Tag createTag(Methodology methodology, String name, String color) {
		Tag t = new Tag();
		t.setName(name);
		t.setColor(color);
		t.setMethodology(methodology);
		em.persist(t);
		
		return t;
	}


	private Assignment createAssignment(State s, Role r, boolean forReview, String comment) {
		Assignment a = new Assignment();
		a.setState(s);
		a.setRole(r);
		a.setForReview(forReview);
		a.setComment(comment);
		em.persist(a);
		
		return a;
	}
	
	/**
	 * Lays out the default life cycle: lane 1 holds eight states ordered 1 to 8, and lane 2, for
	 * bugs, holds four states ordered 1 to 4. Backlog, Delivered and Fixed are hidden from the
	 * board. The assignee role always gets non-review assignments, and the reviewer role gets
	 * review assignments beside the assignee's. In the two QA states the reviewer is the only
	 * role, with forReview false.
	 */
	private void initMethod(Methodology methodology) {
		Role assignee = createRole(methodology, messages.get("def_methodology_assignee"), "#8080FF");
		Role reviewer = createRole(methodology, messages.get("def_methodology_reviewer"), "#80FF80");
	
		Lane defaultLane = createLane(methodology, messages.get("def_methodology_default"), 1);
		State s = createState(defaultLane, messages.get("def_methodology_backlog"), 1, false, "#404040");
		createAssignment(s, assignee, false, messages.get("def_methodology_backlog_assignee_desc"));
		
		s = createState(defaultLane, messages.get("def_methodology_requirements"), 2, true, "#4040ff");
		createAssignment(s, assignee, false, messages.get("def_methodology_requirements_assignee_desc"));
		createAssignment(s, reviewer, true, messages.get("def_methodology_requirements_reviewer_desc"));

		s = createState(defaultLane, messages.get("def_methodology_envisioning"), 3, true, "#0080ff");
		createAssignment(s, assignee, false, messages.get("def_methodology_envisioning_assignee_desc"));
		createAssignment(s, reviewer, true, messages.get("def_methodology_envisioning_reviewer_desc"));
		
		s = createState(defaultLane, messages.get("def_methodology_design_and_develop"), 4, true, "#00ff80");
		createAssignment(s, assignee, false, messages.get("def_methodology_design_and_develop_assignee_desc"));
		createAssignment(s, reviewer, true, messages.get("def_methodology_design_and_develop_reviewer_desc"));
		
		s = createState(defaultLane, messages.get("def_methodology_external_qa"), 5, true, "#00ff00");
		createAssignment(s, reviewer, false, messages.get("def_methodology_external_qa_reviewer_desc"));
		
		s = createState(defaultLane, messages.get("def_methodology_release"), 6, true, "#80ff00");
		createAssignment(s, assignee, false, messages.get("def_methodology_release_assignee_desc"));
		
		s = createState(defaultLane, messages.get("def_methodology_final_qa"), 7, true, "#ff8000");
		createAssignment(s, reviewer, false, messages.get("def_methodology_final_qa_reviewer_desc"));
		
		s = createState(defaultLane, messages.get("def_methodology_delivered"), 8, false, "#8080ff");
		createAssignment(s, assignee, false, messages.get("def_methodology_delivered_assignee_desc"));
		
		createItemType(defaultLane, messages.get("def_methodology_migration"));
		createItemType(defaultLane, messages.get("def_methodology_new_feature"));
		createItemType(defaultLane, messages.get("def_methodology_study"));
		// The only item type created as recurrent; the other three in this lane and the bug fix
		// type are not.
		createItemType(defaultLane, messages.get("def_methodology_recurrent"), true);

		Lane bugsLane = createLane(methodology, messages.get("def_methodology_bugs"), 2);
		s = createState(bugsLane, messages.get("def_methodology_reported"), 1, true, "#ff8000");
		createAssignment(s, assignee, false, messages.get("def_methodology_reported_assignee_desc"));
		
		s = createState(bugsLane, messages.get("def_methodology_confirm"), 2, true, "#ffff00");
		createAssignment(s, assignee, false, messages.get("def_methodology_confirm_assignee_desc"));
		
		s = createState(bugsLane, messages.get("def_methodology_fix"), 3, true, "#ff0000");
		createAssignment(s, assignee, false, messages.get("def_methodology_fix_assignee_desc"));
		
		// The final bug state gets no assignment, unlike every other state here.
		s = createState(bugsLane, messages.get("def_methodology_fixed"), 4, false, "#8080ff");
		createItemType(bugsLane, messages.get("def_methodology_bug_fix"));
		
		createTag(methodology, messages.get("def_methodology_blocked"), "#FF4444");
		createTag(methodology, messages.get("def_methodology_frozen"), "#8080FF");
	}
	
	@Remove
	@Destroy
	public void remove(){
	}
}
