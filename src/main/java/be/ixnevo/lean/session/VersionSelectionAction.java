/*
 * Conversation-scoped holder for the selected version id; it stays null until set and lasts as
 * long as the conversation, and remove lets the container discard the bean at its end.
 */
package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("versionSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class VersionSelectionAction implements VersionSelection {

    Long versionId;
    @In
    private EntityManager em;

    @Remove
    @Destroy
    public void remove() {
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }
}
