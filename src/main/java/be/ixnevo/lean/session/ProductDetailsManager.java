/*
 * Contract for the conversation component that shows and edits the selected product and works out
 * its velocity and the hours needed per weekday.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.utils.VelocityDetails;

import java.util.Date;

public interface ProductDetailsManager {

	Date getDefaultTime();

	String getAction();

	Product getCurrent();

	void setCurrent(Product current);

	String edit();

	void save();

	void cancel();
	
	void remove();
	
	void resetCalculatedVelocity();

	VelocityDetails getCalculatedVelocity();

	String getNecessaryHoursPerWorkDay();

}
