package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface ClientRequestFromProjectManagerState {
	boolean isShowFinalStateCRs();
	void setShowFinalStateCRs(boolean showFinalStateCRs);
	boolean isShowDismissedCRs();
	void setShowDismissedCRs(boolean showDismissedCRs);
	public void remove();
}
