package be.ixnevo.lean.utils.date;

import java.util.Date;

/**
 * Date diff, add & substract in weekdays
 * Check holidays
 * 
 */
public interface DateUtilities {

	/***************************************************************
	 ***************************************************************
	 *      Calculus between dates, add and substract in week-days       *
	 ***************************************************************
	 ***************************************************************/

	/**
	 * Get difference between 2 dates in week-days
	 */
	public double getDifferenceInWeekDays(Date date1, Date date2);

	/**
	 * Get difference between 2 dates in week-days with holiday calendar integration
	 * Null = no holiday calendar
	 */
	public double getDifferenceInWeekDays(Date min, Date max,
	                                      HolidayCalendar holidayCalendar);

	/**
	 * Get a string representation of the difference between 2 dates in week-days
	 */
	public String getDifferenceStringInWeekDays(Date date1, Date date2);

	/**
	 * Get a string representation of the difference between 2 dates in week-days with
	 * holiday calendar integration
	 * Null = no holiday calendar
	 */
	public String getDifferenceStringInWeekDays(Date min, Date max,
	                                            HolidayCalendar holidayCalendar);

	/**
	 * Add week-days to date
	 * Can be a decimal part!
	 */
	public Date addWeekDays(Date start, double days);

	/**
	 * Substract week-days to date
	 * Can be a decimal part!
	 */
	public Date substractWeekDays(Date start, double days);

	/**
	 * Add week-days to date with holiday calendar integration
	 * Can be a decimal part!
	 * Null = no holiday calendar
	 */
	public Date addWeekDays(Date start, double days,
	                        HolidayCalendar holidayCalendar);

	/**
	 * Substract week-days to date with holiday calendar integration
	 * Can be a decimal part!
	 * Null = no holiday calendar
	 */
	public Date substractWeekDays(Date start, double days,
	                              HolidayCalendar holidayCalendar);

	/***************************************************************
	 ***************************************************************
	 *     Check for a specific date if it's a holiday or a week-end day       *
	 ***************************************************************
	 ***************************************************************/

	public boolean isHoliday(Date date, HolidayCalendar holidayCalendar);

	public boolean isWeekend(Date date);

	public boolean isHolidayOrWeekend(Date date, HolidayCalendar holidayCalendar);

}
