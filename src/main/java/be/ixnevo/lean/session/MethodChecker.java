package be.ixnevo.lean.session;

import javax.ejb.Local;

/**
 * Check if there is an existing method in db and initialize a default one
 * for the current project
 * 
 * 
 */
@Local
public interface MethodChecker {
	/**
	 * Check if there is an initialized method in the db for the current
	 * project
	 * 
	 */
	boolean hasMethod();

	/**
	 * Init a method for the current project
	 */
	void initMethod();

}
