package be.ixnevo.lean.utils.date;

import java.util.Calendar;
import java.util.List;

/**
 * Get and check a calendar for all holidays
 * 
 */
public interface HolidayCalendar {

	/**
	 * All holidays between 2 years (included)
	 * 
	 */
	public List<Calendar> getHolidays(int startYear, int endYear);

	public int getMaximumHolidaysPerYear();

}
