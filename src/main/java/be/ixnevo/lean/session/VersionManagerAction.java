/*
 * Conversation-scoped manager for versions, built on AbstractManager. New versions always get the
 * product from factories, both through add and through createVersion. createVersion persists a
 * version named newVersionName at once.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Version;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("versionManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class VersionManagerAction extends AbstractManager<Version> implements VersionManager {

	@In
	private Person person;
	@In(create = true)
	private Utilities utilities;
	@In(create = true)
	private Factories factories;
	private String newVersionName;

	public String getManagedEntityName() {
		return "Version";
	}

	@Override
	protected Version newInstance() {
		return new Version();
	}

	@Override
	public void add() {
		super.add();
		current.setProduct(factories.getProduct());
	}

	public Version getSelected() {
		return factories.getVersionByProductSelected();
	}

	public String getNewVersionName() {
		return newVersionName;
	}

	public void setNewVersionName(String newVersionName) {
		this.newVersionName = newVersionName;
	}
	
	public void createVersion() {
		Version v = new Version();
		v.setName(newVersionName);
		v.setProduct(factories.getProduct());
		// Persists directly, raises "VersionChanged" for observers and clears the name for the
		// next entry.
		em.persist(v);
		events.raiseEvent(getManagedEntityName() + "Changed", new Object[0]);
		newVersionName = null;
	}
}
