package be.ixnevo.lean.session;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("crFromProjectManagerState")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ClientRequestFromProjectManagerStateImpl implements
		ClientRequestFromProjectManagerState {

	private boolean showFinalStateCRs;
	private boolean showDismissedCRs;

	public boolean isShowFinalStateCRs() {
		return showFinalStateCRs;
	}

	public void setShowFinalStateCRs(boolean showFinalStateCRs) {
		this.showFinalStateCRs = showFinalStateCRs;
	}

	public boolean isShowDismissedCRs() {
		return showDismissedCRs;
	}

	public void setShowDismissedCRs(boolean showDismissedCRs) {
		this.showDismissedCRs = showDismissedCRs;
	}

	@Remove @Destroy
	public void remove(){}
	
}
