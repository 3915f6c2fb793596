/*
 * Holds a weekly velocity computed from the drop in total ETC between two dates. The constructor
 * derives every value: the elapsed milliseconds, the signed velocity scaled to seven days, and a
 * hours-and-minutes text. The getters only expose these values.
 */
package be.ixnevo.lean.utils;

import be.ixnevo.lean.session.GlobalUtilities;

import java.util.Date;
import java.util.Map;

import org.jboss.seam.annotations.In;

/**
 * Velocity: the change of the ETC between the considered start and end dates,
 * scaled to one week.
 */
public class VelocityDetails {
    
    	private Date consideredStartDate;
    	private String consideredStartDateMessage;
    	private Date consideredEndDate;
    	private String consideredEndDateMessage;
    	private double totalMaxETC;
    	private double totalCurrentETC;
    	    	
	// elapsed time between the considered start and end dates.
    	private long consideredMillis;
	
    	// the final result of the calculation, which is a simple 
	// rule of three to get the Velocity for a week.
	private double velocity;
	

	@In(create = true) private Map<String, String> messages;	

	private String velocityString;

        
	/**
	 * No dates means consideredMillis is 0, so velocity is 0 and the text is "Undefined".
	 */
	public VelocityDetails() {
		this(null, "None", null, "None", 0d, 0d);    	    
	}
	
	public VelocityDetails(Date consideredStartDate, String consideredStartDateMessage,
	    				Date consideredEndDate,	String consideredEndDateMessage,
	    				double totalMaxETC, double totalCurrentETC) {
		
		this.consideredStartDate = consideredStartDate;
		this.consideredStartDateMessage = consideredStartDateMessage;
		this.consideredEndDate = consideredEndDate;
		this.consideredEndDateMessage = consideredEndDateMessage;
		this.totalMaxETC = totalMaxETC;
		this.totalCurrentETC = totalCurrentETC;
		// Negative when the end date precedes the start date.
		this.consideredMillis = (this.consideredStartDate != null && this.consideredEndDate != null) ? 
							this.consideredEndDate.getTime() - this.consideredStartDate.getTime() : 0;

		
		// Without a time period the velocity is undefined.
		if (consideredMillis == 0) {
		    velocity = 0;
		    velocityString = "Undefined";
		    
		} else { 
        	// Scale the ETC delta to one week
        	velocity = -(totalMaxETC - totalCurrentETC) * (7 * 24 * 3600 * 1000.0 / consideredMillis);
        	
        	// => Display velocity in hours and minutes
        	long millisPerWeek = Math.round(-velocity * GlobalUtilities.HOUR); 
        	// Example: max ETC 40, current ETC 30 over 14 days gives velocity -(10) × 7/14 = -5;
        	// negated, that is 5 hours, or 18,000,000 ms passed for formatting.
        	velocityString = new TextUtilities().getTimeStringInHours(millisPerWeek);
        }
	}

	public Date getConsideredStartDate() {
	    return consideredStartDate;
	}

	public String getConsideredStartDateMessage() {
	    return consideredStartDateMessage;
	}

	public Date getConsideredEndDate() {
	    return consideredEndDate;
	}

	public String getConsideredEndDateMessage() {
	    return consideredEndDateMessage;
	}

	public double getTotalMaxETC() {
	    return totalMaxETC;
	}

	public double getTotalCurrentETC() {
	    return totalCurrentETC;
	}

	public long getConsideredMillis() {
	    return consideredMillis;
	}

	public double getVelocity() {
	    return velocity;
	}
	

	public String getVelocityString()  {
	    return velocityString;
	}
}
