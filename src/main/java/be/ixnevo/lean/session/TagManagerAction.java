/*
 * Manages Tag entities through AbstractManager. It gives each new tag a default colour and
 * attaches each created tag to the methodology chosen in methodologySelection.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Methodology;
import be.ixnevo.lean.entity.Tag;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("tagManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class TagManagerAction extends AbstractManager<Tag> implements TagManager {

	/**
	 * Injected without create=true, so a methodologySelection component must already exist in a
	 * context when this bean is used.
	 */
	@In
	private MethodologySelection methodologySelection;

	@In(create=true)
	private Factories factories;

	public String getManagedEntityName() {
		return "Tag";
	}

	@Override
    protected Tag newInstance() {
    	Tag tag = new Tag();
    	tag.setColor("#FF4444");
    	return tag;
    }
    
    public Tag getSelected() {
		return factories.getTagSelected();
	}
	
	
	@Override
	public void create() {
		Long methodologyId = methodologySelection.getMethodologyId();
		// A null, zero or negative id means no methodology chosen, and the tag goes to the one
		// that allTags lists (the project's).
		Methodology methodology = (methodologyId != null && methodologyId > 0) ? em.find(Methodology.class, methodologyId) : factories.getMethodology();
		current.setMethodology(methodology);
		super.create();
	}
   

}
