/*
 * Local contract for a burn-down chart: its size, mini mode, link setting, generation, and a hook
 * to call when an item changes.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface BurnDownChart {

    int getWidth();

    int getHeight();

    String generate();

    String getExtLinkImpl();

    void setExtLinkImpl(String extLinkImpl);

    boolean isMini();

    void setMini(boolean mini);
    
    void updatedItem();

    void remove();

}
