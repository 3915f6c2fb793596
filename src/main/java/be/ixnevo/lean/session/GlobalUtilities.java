/*
 * Local EJB contract for looking up the server protocol, the server address and the administrator
 * email, plus millisecond duration constants.
 */
package be.ixnevo.lean.session;

import javax.ejb.Local;

/**
 * This is the LeanPM global utilities class. It gather utilities methods that can be used all over  the application
 * This class can be injected in every page of the application by the following lines : 
 *     @In @Create
 *     globalUtilities;
 */
@Local
public interface GlobalUtilities {

	/**
	 * Durations in milliseconds, typed long because MILLI is long. MONTH is 30 * 86,400,000 =
	 * 2,592,000,000, above the int maximum of 2,147,483,647, and is a fixed 30-day month rather
	 * than a calendar one.
	 */
	public static final long MILLI = 1;
	public static final long SECOND = 1000 * MILLI;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	public static final long WEEK = 7 * DAY;
	public static final long MONTH = 30 * DAY;

	/**
	 * Utility method a administrator can override to get the protocol of the
	 * server - used in mail generation
	 * 
	 * @return the server protocol (http or https)
	 */
	public String getServerProtocol();

	/**
	 * Utility method a administrator can override to get the server base
	 * address - used in mail generation
	 * 
	 * @return the server base address
	 */
	public String getServerAddr();
	
	/**
	 * Utility method a administrator can override to get the configured administrator email
	 * - used for sending mails to the administrator.
	 * @return the administrator email or noAdmin@server.com is no administrator is configured
	 */
	public String getAdminEmail();
	
	public void remove();
	
}
