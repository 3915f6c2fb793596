/*
 * Local EJB contract with one operation that exports data to CSV and returns a String.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

@Local
public interface ExportBean {
	String exportToCSV();
}
