/*
 * Person-cost manager that also carries the since and to dates edited for a cost period.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.PersonCost;

import java.util.Date;

public interface PersonCostManager extends Manager<PersonCost> {

	Date getSince();

	void setSince(Date since);

	Date getTo();

	void setTo(Date to);
	
}
