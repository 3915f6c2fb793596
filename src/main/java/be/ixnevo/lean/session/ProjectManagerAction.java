/*
 * Project CRUD manager built on AbstractManager. create() gives the current project a new empty
 * group and methodology before the shared create step runs. createAndEdit() creates the project,
 * selects it and returns the projectSelected outcome.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Grp;
import be.ixnevo.lean.entity.Methodology;
import be.ixnevo.lean.entity.Project;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("projectManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ProjectManagerAction extends AbstractManager<Project> implements ProjectManager {

	@In(create = true)
	private ProjectSelection projectSelection;
	
	@In(create = true)
	private ProjectCreator projectCreator;
	
	@In(create = true)
	private Factories factories;
	
	@In
	private Project project;
	
	public String getManagedEntityName() {
		return "Project";
	}

	@Override
	protected Project newInstance(){
		return new Project();
	}

	@Override
	public void create() {
		Grp grp = new Grp();
		em.persist(grp);
		// Group and methodology are persisted first so the project can refer to them when
		// super.create() stores it.
		current.setGrp(grp);
		Methodology methodology = new Methodology();
		em.persist(methodology);
		current.setMethodology(methodology);
		super.create();
	}
	
	/**
	 * Returns the injected selected project, not the one being edited in current.
	 */
	public Project getSelected(){
		return project;
	}

	public String createAndEdit() {
		create();
        // Reads the id only after super.create() has run on current.
        projectSelection.select(current.getId());
        return "projectSelected";
	}
	
}
