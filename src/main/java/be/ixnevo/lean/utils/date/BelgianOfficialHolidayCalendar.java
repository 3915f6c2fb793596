/*
 * Lists the Belgian public holidays for a range of years. For each year it takes seven fixed dates
 * and three dates counted from Easter Sunday. getEasterSunday works out Easter with arithmetic
 * alone, and daysAfter offsets a copy of it. getHolidays passes the collected list to the
 * inherited sortAndRemoveDuplicates and returns what that gives back.
 */
package be.ixnevo.lean.utils.date;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The ten official public holidays of Belgium: New Year, Easter Monday, Labour Day, Ascension,
 * Whit Monday, the National Day, the Assumption, All Saints, the Armistice and Christmas.
 */
public class BelgianOfficialHolidayCalendar extends AbstractHolidayCalendar {

	public List<Calendar> getHolidays(int startYear, int endYear) {
		List<Calendar> holidays = new ArrayList<Calendar>();
		// Both bounds are inclusive. When startYear is greater than endYear no date is added, and
		// an empty list goes on to sortAndRemoveDuplicates.
		for (int year = startYear; year <= endYear; year++) {
			holidays.add(new ISOCalendar(year, Calendar.JANUARY, 1));
			Calendar easter = getEasterSunday(year);
			// The same easter object serves for three offsets, which works because daysAfter never
			// changes it: 1 gives the Monday, 39 (five weeks and four days) a Thursday and 50
			// (seven weeks and one day) a Monday.
			holidays.add(daysAfter(easter, 1));
			holidays.add(new ISOCalendar(year, Calendar.MAY, 1));
			holidays.add(daysAfter(easter, 39));
			holidays.add(daysAfter(easter, 50));
			holidays.add(new ISOCalendar(year, Calendar.JULY, 21));
			holidays.add(new ISOCalendar(year, Calendar.AUGUST, 15));
			holidays.add(new ISOCalendar(year, Calendar.NOVEMBER, 1));
			holidays.add(new ISOCalendar(year, Calendar.NOVEMBER, 11));
			holidays.add(new ISOCalendar(year, Calendar.DECEMBER, 25));
		}
		return sortAndRemoveDuplicates(holidays);
	}

	public int getMaximumHolidaysPerYear() {
		// Matches the ten dates that getHolidays adds for each year.
		return 10;
	}

	/**
	 * Easter Sunday of the Gregorian calendar (anonymous Gregorian algorithm)
	 */
	protected Calendar getEasterSunday(int year) {
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		// The month comes out 1-based and the day is the remainder plus one: for h + l - 7m = 9
		// the sum is 123, which gives month 3 and day 31. The constructor call below subtracts one
		// because Calendar months start at zero.
		int month = (h + l - 7 * m + 114) / 31;
		int day = ((h + l - 7 * m + 114) % 31) + 1;
		return new ISOCalendar(year, month - 1, day);
	}

	private Calendar daysAfter(Calendar date, int days) {
		Calendar result = new ISOCalendar();
		result.setTime(date.getTime());
		result.add(Calendar.DAY_OF_MONTH, days);
		return result;
	}
}
