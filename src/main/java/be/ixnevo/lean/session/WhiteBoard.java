/*
 * Local view of the whiteboard, with a mini flag, size queries taking that flag, a
 * string-producing generate and a settable link value.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface WhiteBoard {
    int getWidth(boolean mini);

    int getHeight(boolean mini);

    String generate();

    String getExtLinkImpl();

    void setExtLinkImpl(String extLinkImpl);

    boolean isMini();

    void setMini(boolean mini);

    void remove();
}
