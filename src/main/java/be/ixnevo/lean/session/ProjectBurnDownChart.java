/*
 * Burn-down chart for a project that also exposes its calculated velocity.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface ProjectBurnDownChart extends BurnDownChart {

	double getCalculatedVelocity();

	String getCalculatedVelocityString();

}
