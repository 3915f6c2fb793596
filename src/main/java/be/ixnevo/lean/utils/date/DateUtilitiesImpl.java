package be.ixnevo.lean.utils.date;

import be.ixnevo.lean.utils.TextUtilities;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Date diff, add & substract in weekdays
 * Check holidays
 * 
 */
public class DateUtilitiesImpl implements DateUtilities {

	/**
	 * 24 hours in millis
	 */
	private static final long DAY = 1000 * 3600 * 24;

	/***************************************************************
	 ***************************************************************
	 *      Calculus between dates, add and substract in week-days       *
	 ***************************************************************
	 ***************************************************************/

	/**
	 * Get difference between 2 dates in week-days
	 */
	public double getDifferenceInWeekDays(Date date1, Date date2) {
		return getDifferenceInWeekDays(date1, date2, null);
	}

	/**
	 * Get difference between 2 dates in week-days with holiday calendar integration
	 * Null = no holiday calendar
	 */
	public double getDifferenceInWeekDays(Date date1, Date date2,
	                                      HolidayCalendar holidayCalendar) {
		Date minDate;
		Date maxDate;
		if ( date1.before(date2) ) {
			minDate = date1;
			maxDate = date2;
		} else {
			minDate = date2;
			maxDate = date1;
		}
		Calendar minCal = new ISOCalendar();
		minCal.setTime(minDate);
		Calendar maxCal = new ISOCalendar();
		maxCal.setTime(maxDate);
		List<Calendar> holidays = getHolidaysBetweenTwoDates(minCal, maxCal, holidayCalendar);
		double nbrHolidays = 0;
		// If we have at least one holiday, remove the part that is not elapsed
		// If more than 1 holiday, we have to count the others as full days
		if ( holidays != null ) {
			if ( !holidays.isEmpty() ) {
				Calendar firstHoliday = holidays.get(0);
				if ( isSameDay(minCal, firstHoliday) ) {
					// Part to remove is from wanted date to midnight
					nbrHolidays += 1 - getDayPart(minCal);
				} else {
					nbrHolidays += 1;
				}

			}
			if ( holidays.size() > 2 ) {
				nbrHolidays += holidays.size() - 2;
			}
			if ( !holidays.isEmpty() ) {
				Calendar lastHoliday = holidays.get(holidays.size() - 1);
				if ( isSameDay(maxCal, lastHoliday) ) {
					nbrHolidays += getDayPart(maxCal);
				} else {
					nbrHolidays += 1;
				}
				if ( holidays.size() == 1 ) {
					nbrHolidays -= 1;
				}
			}
		}
		int weekEndDays = 0;
		int dayOfWeek = minCal.get(Calendar.DAY_OF_WEEK);
		while (dayOfWeek != Calendar.MONDAY && minCal.getTimeInMillis() + DAY <= maxDate.getTime()) {
			if ( dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY ) {
				weekEndDays++;
			}
			minCal.add(Calendar.DAY_OF_MONTH, 1);
			dayOfWeek = minCal.get(Calendar.DAY_OF_WEEK);
		}
		int nbrWeeks = (int)Math.floor( ( maxDate.getTime() - minCal.getTimeInMillis() ) / (double)DAY / 7 );
		weekEndDays += nbrWeeks * 2;
		minCal.add(Calendar.DAY_OF_MONTH, nbrWeeks * 7);
		dayOfWeek = minCal.get(Calendar.DAY_OF_WEEK);
		while (dayOfWeek != Calendar.MONDAY && minCal.getTimeInMillis() + DAY <= maxDate.getTime()) {
			if ( dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY ) {
				weekEndDays++;
			}
			minCal.add(Calendar.DAY_OF_MONTH, 1);
			dayOfWeek = minCal.get(Calendar.DAY_OF_WEEK);
		}
		return (maxDate.getTime() - minDate.getTime()) / (double)DAY - weekEndDays - nbrHolidays;
	}

	/**
	 * Get a string representation of the difference between 2 dates in week-days
	 */
	public String getDifferenceStringInWeekDays(Date date1, Date date2) {
		return getDifferenceStringInWeekDays(date1, date2, null);
	}

	/**
	 * Get a string representation of the difference between 2 dates in week-days with
	 * holiday calendar integration
	 * Null = no holiday calendar
	 */
	public String getDifferenceStringInWeekDays(Date min, Date max,
	                                            HolidayCalendar holidayCalendar) {
		double nbrDays = getDifferenceInWeekDays(min, max, holidayCalendar);
		return new TextUtilities().getStringWithDecimals(nbrDays, 1) + " " + (nbrDays > 1 ? "days" : "day");
	}

	/**
	 * Add week-days to date
	 * Can be a decimal part!
	 */
	public Date addWeekDays(Date start, double days) {
		return addWeekDays(start, days, null);
	}

	/**
	 * Return the ratio of day part
	 */
	private double getDayPart(Calendar cal) {
		long millis = ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000
		              + cal.get(Calendar.MILLISECOND);
		return millis / (double)DAY;
	}

	/**
	 * Add week-days to date with holiday calendar integration
	 * Can be a decimal part!
	 * Null = no holiday calendar
	 */
	public Date addWeekDays(Date start, double days,
	                        HolidayCalendar holidayCalendar) {
		Calendar cal = new ISOCalendar();
		cal.setTime(start);
		List<Calendar> holidays;
		if ( holidayCalendar != null ) {
			// Here we can potentially go very fast
			// Get difference between days of year, year + 1 and remove max holidays
			// We can predict in which days group we are
			// 260.714... is the average number of week-days per year (365 * 5 / 7)
			double minWorkingDaysPerYear = 260.7142857142857 - holidayCalendar.getMaximumHolidaysPerYear();
			double maxYears = days / minWorkingDaysPerYear;
			// Check the list from now to maximum years possible
			Calendar maxEnd = new ISOCalendar();
			maxEnd.setTime(start);
			maxEnd.add(Calendar.YEAR, (int)Math.ceil(maxYears));
			holidays = getHolidaysBetweenTwoDates(cal, maxEnd, holidayCalendar);
		} else {
			holidays = null;
		}
		int nbrWeeks = (int)Math.floor(days) / 5;
		cal.add(Calendar.DAY_OF_MONTH, nbrWeeks * 7);
		int remainingDays = (int)Math.floor(days) % 5;

		double nbrHolidays = 0;
		ListIterator<Calendar> holidaysIterator = null;
		Calendar holiday = null;
		// If we have at least one holiday, remove the part that is not elapsed
		// If more than 1 holiday, we have to count the others as full days
		if ( holidays != null ) {
			if ( nbrWeeks > 0 ) {
				Calendar startCal = new ISOCalendar();
				startCal.setTime(start);
				boolean beforeCal = true;
				if ( !holidays.isEmpty() ) {
					Calendar firstHoliday = holidays.get(0);
					beforeCal = firstHoliday.before(cal);
					if ( beforeCal ) {
						if ( isSameDay(startCal, firstHoliday) ) {
							// Part to remove is from wanted date to midnight
							nbrHolidays += 1 - getDayPart(startCal);
						} else {
							nbrHolidays += 1;
						}
					}
				}

				holiday = null;
				holidaysIterator = holidays.listIterator(holidays.isEmpty() ? 0 : 1);
				while ( holidaysIterator.hasNext() && beforeCal ) {
					holiday = holidaysIterator.next();
					beforeCal = holiday.before(cal);
					if ( beforeCal ) {
						if ( isSameDay(holiday, cal) ) {
							nbrHolidays += getDayPart(cal);
							beforeCal = false;
						} else {
							nbrHolidays += 1;
						}
					}
				}
				if ( holiday == null && !beforeCal ) {
					holiday = holidays.get(0);
				}
			} else {
				holidaysIterator = holidays.listIterator();
				if ( holidaysIterator.hasNext() ) {
					holiday = holidaysIterator.next();
				}
			}
		}
		remainingDays += Math.floor(nbrHolidays);
		int dayOfWeek;
		for (int i = 0;i < remainingDays;) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if ( dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY ) {
				continue;
			}
			if ( holiday != null && isSameDay(cal, holiday) ) {
				// Get next holiday (if any) and continue
				holiday = holidaysIterator.hasNext() ? holidaysIterator.next() : null;
				continue;
			}
			i++;
		}
		// We have a decimal ratio of a day
		double remaining = days - Math.floor(days);
		if ( remaining > 0 ) {
			Calendar noon = new ISOCalendar();
			noon.clear();
			noon.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			noon.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			noon.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
			noon.set(Calendar.HOUR, 12);
			if ( !cal.before(noon) ) {
				// We have to to place ourself at tomorrow 12pm
				// Tomorrow is not a week day or 12pm is a holiday
				noon.add(Calendar.DAY_OF_MONTH, 1);
				dayOfWeek = noon.get(Calendar.DAY_OF_WEEK);
				while (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY
				       || holiday != null && isSameDay(noon, holiday)) {
					if ( holiday != null && isSameDay(noon, holiday) ) {
						// Get next holiday (if any) and continue
						holiday = holidaysIterator.hasNext() ? holidaysIterator.next() : null;
					}
					noon.add(Calendar.DAY_OF_MONTH, 1);
					dayOfWeek = noon.get(Calendar.DAY_OF_WEEK);
				}
				cal = noon;
			} else {
				// Next midnight
				noon.add(Calendar.HOUR, 12);
				cal = noon;
			}
		}
		return cal.getTime();
	}

	/**
	 * Substract week-days to date
	 * Can be a decimal part!
	 */
	public Date substractWeekDays(Date start, double days) {
		return substractWeekDays(start, days, null);
	}

	/**
	 * Substract week-days to date with holiday calendar integration
	 * Can be a decimal part!
	 * Null = no holiday calendar
	 */
	public Date substractWeekDays(Date start, double days,
	                              HolidayCalendar holidayCalendar) {
		Calendar cal = new ISOCalendar();
		cal.setTime(start);
		List<Calendar> holidays;
		if ( holidayCalendar != null ) {
			// Here we can potentially go very fast
			// Get difference between days of year, year + 1 and remove max holidays
			// We can predict in which days group we are
			// 260.714... is the average number of week-days per year (365 * 5 / 7)
			double minWorkingDaysPerYear = 260.7142857142857 - holidayCalendar.getMaximumHolidaysPerYear();
			double maxYears = days / minWorkingDaysPerYear;
			// Check the list from max start to now
			Calendar maxStart = new ISOCalendar();
			maxStart.setTime(start);
			maxStart.add(Calendar.YEAR, -(int)Math.ceil(maxYears));
			holidays = getHolidaysBetweenTwoDates(maxStart, cal, holidayCalendar);
			Collections.sort(holidays,
					new Comparator<Calendar>() {
						public int compare(Calendar o1, Calendar o2) {
							if ( o1.after(o2) ) {
								return -1;
							}
							if ( o1.equals(o2) ) {
								return 0;
							}
							return 1;
						}
			});
		} else {
			holidays = null;
		}
		int nbrWeeks = (int)Math.floor(days) / 5;
		cal.add(Calendar.DAY_OF_MONTH, -(nbrWeeks * 7));
		int remainingDays = (int)Math.floor(days) % 5;
		double nbrHolidays = 0;
		ListIterator<Calendar> holidaysIterator = null;
		Calendar holiday = null;
		// If we have at least one holiday, remove the part that is not elapsed
		// If more than 1 holiday, we have to count the others as full days
		if ( holidays != null ) {
			Calendar startCal = new ISOCalendar();
			startCal.setTime(start);
			boolean beforeCal = true;
			if ( !holidays.isEmpty() ) {
				Calendar firstHoliday = holidays.get(0);
				beforeCal = cal.before(firstHoliday) || isSameDay(cal, firstHoliday);
				if ( beforeCal ) {
					if ( isSameDay(startCal, firstHoliday) ) {
						// Part to remove is from wanted date back to midnight
						nbrHolidays += getDayPart(startCal);
					} else {
						nbrHolidays += 1;
					}
				}
			}
			holidaysIterator = holidays.listIterator(holidays.isEmpty() ? 0 : 1);
			while ( holidaysIterator.hasNext() && beforeCal ) {
				holiday = holidaysIterator.next();
				beforeCal = cal.before(holiday) || isSameDay(cal, holiday);
				if ( beforeCal ) {
					if ( isSameDay(holiday, cal) ) {
						nbrHolidays += 1 - getDayPart(cal);
						beforeCal = false;
					} else {
						nbrHolidays += 1;
					}
				}
			}
			if ( holiday == null && !beforeCal ) {
				holiday = holidays.get(0);
			}
		}
		remainingDays += Math.floor(nbrHolidays);
		int dayOfWeek;
		for (int i = 0;i < remainingDays;) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
			dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if ( dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY ) {
				continue;
			}
			if ( holiday != null && isSameDay(cal, holiday) ) {
				// Get next holiday (if any) and continue
				holiday = holidaysIterator.hasNext() ? holidaysIterator.next() : null;
				continue;
			}
			i++;
		}
		// We have a decimal ratio of a day
		double remaining = days - Math.floor(days);
		if ( remaining > 0 ) {
			Calendar noon = new ISOCalendar();
			noon.clear();
			noon.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			noon.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			noon.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
			noon.set(Calendar.HOUR, 12);
			if ( cal.before(noon) ) {
				// We have to place ourself at yesterday 12pm
				noon.add(Calendar.DAY_OF_MONTH, -1);
				cal = noon;
			} else {
				// Midnight of the same day
				noon.add(Calendar.HOUR_OF_DAY, -12);
				cal = noon;
			}
			// Skip back over week-end days and holidays
			dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			while (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY
			       || holiday != null && isSameDay(cal, holiday)) {
				if ( holiday != null && isSameDay(cal, holiday) ) {
					// Get next holiday (if any) and continue
					holiday = holidaysIterator.hasNext() ? holidaysIterator.next() : null;
				}
				cal.add(Calendar.DAY_OF_MONTH, -1);
				dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			}
		}
		return cal.getTime();
	}

	/***************************************************************
	 ***************************************************************
	 *     Check for a specific date if it's a holiday or a week-end day       *
	 ***************************************************************
	 ***************************************************************/

	public boolean isHoliday(Date date, HolidayCalendar holidayCalendar) {
		Calendar c = new ISOCalendar();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		return containsDate(holidayCalendar.getHolidays(year, year), c);
	}

	public boolean isWeekend(Date date) {
		Calendar c = new ISOCalendar();
		c.setTime(date);
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
	}

	public boolean isHolidayOrWeekend(Date date, HolidayCalendar holidayCalendar) {
		Calendar c = new ISOCalendar();
		c.setTime(date);
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		if ( dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY ) {
			int year = c.get(Calendar.YEAR);
			return containsDate(holidayCalendar.getHolidays(year, year), c);
		}
		return true;
	}

	private boolean containsDate(List<Calendar> dates, Calendar date) {
		for (Calendar c : dates) {
			if ( c.get(Calendar.YEAR) == date.get(Calendar.YEAR)
			     && c.get(Calendar.MONTH) == date.get(Calendar.MONTH)
			     && c.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH) ) {
				return true;
			}
		}
		return false;
	}

	private boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
			   && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
			   && a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
	}

	private List<Calendar> getHolidaysBetweenTwoDates(Calendar minCal,
	                                                  Calendar maxCal,
	                                                  HolidayCalendar holidayCalendar) {
		List<Calendar> holidays;
		if ( holidayCalendar != null ) {
			holidays = holidayCalendar.getHolidays(minCal.get(Calendar.YEAR), maxCal.get(Calendar.YEAR));
		} else {
			holidays = null;
		}
		if ( holidays != null ) {
			boolean beforeMin = true;
			Calendar minDayStartCal = new ISOCalendar(minCal.get(Calendar.YEAR),
			                                          minCal.get(Calendar.MONTH),
			                                          minCal.get(Calendar.DAY_OF_MONTH));
			Iterator<Calendar> it = holidays.iterator();
			while (it.hasNext() && beforeMin) {
				Calendar cal = it.next();
				beforeMin = cal.before(minDayStartCal);
				if ( beforeMin ) {
					it.remove();
				}
			}
			boolean afterMax = true;
			ListIterator<Calendar> reverseIt = holidays.listIterator(holidays.size());
			while (reverseIt.hasPrevious() && afterMax) {
				Calendar cal = reverseIt.previous();
				afterMax = cal.after(maxCal);
				if ( afterMax ) {
					reverseIt.remove();
				}
			}
			it = holidays.iterator();
			while (it.hasNext()) {
				Calendar holiday = it.next();
				int dayOfWeek = holiday.get(Calendar.DAY_OF_WEEK);
				if ( dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY ) {
					continue;
				}
				// Holidays falling on Saturday or Sunday are not counted
				it.remove();
			}
		}
		return holidays;
	}

}
