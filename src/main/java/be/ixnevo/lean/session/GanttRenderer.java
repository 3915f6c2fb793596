/*
 * Contract exposing generate() output as a string, plus title, size, an extLinkImpl setting and
 * two dependency codes.
 */
package be.ixnevo.lean.session;

public interface GanttRenderer {
	public static final int DIRECT_DEPENDANCY = 1;
	public static final int AFTER_VALIDATION_DEPENDANCY = 2;

	public String getTitle();
	public int getWidth();
	public int getHeight();
	public String generate();
	public String getExtLinkImpl();
	public void setExtLinkImpl(String extLinkImpl);
	public void remove();
}
