/*
 * Extends the official holiday list with administration days off: a holiday on a Tuesday gets the
 * Monday before, one on a Thursday gets the Friday after, and fixed extra days follow November
 * 1st, November 11th and Christmas. The parent list is walked once with a list iterator, and each
 * new day is inserted next to the holiday that caused it.
 */
package be.ixnevo.lean.utils.date;

import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

/**
 * Holidays of the Belgian administration: the official holidays plus the extra days off.
 */
public class BelgianAdministrationHolidayCalendar extends BelgianOfficialHolidayCalendar {

    @Override
    public List<Calendar> getHolidays(int startYear, int endYear) {
        List<Calendar> holidays = super.getHolidays(startYear, endYear);
        // These reference dates are built once in startYear, while each extra day below takes the
        // matched holiday's own year.
        Calendar november1st = new ISOCalendar(startYear, Calendar.NOVEMBER, 1);
        Calendar november11th = new ISOCalendar(startYear, Calendar.NOVEMBER, 11);
        Calendar december25th = new ISOCalendar(startYear, Calendar.DECEMBER, 25);
        // Days added through the iterator go in before its cursor, so next() never returns them
        // and an added day never earns a bridge day of its own.
        ListIterator<Calendar> it = holidays.listIterator();
        while (it.hasNext()) {
            Calendar holiday = it.next();
            int dayOfWeek = holiday.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == Calendar.TUESDAY) {
                // Bridge day on the Monday before, inserted ahead of the holiday
                Calendar extraDay = new ISOCalendar();
                extraDay.setTime(holiday.getTime());
                extraDay.add(Calendar.DAY_OF_MONTH, -1);
                // Removing and re-adding the holiday puts the Monday ahead of it, and holiday
                // stays set, so the checks below still run for it.
                it.remove();
                it.add(extraDay);
                it.add(holiday);
            } else if (dayOfWeek == Calendar.THURSDAY
                && !isSameDayOfYear(holiday, november1st)
                && !isSameDayOfYear(holiday, december25th)) {
                // Bridge day on the Friday after
                Calendar extraDay = new ISOCalendar();
                // November 1st and December 25th are excluded above because on a Thursday their
                // Friday is already added below, as November 2nd or December 26th.
                extraDay.setTime(holiday.getTime());
                extraDay.add(Calendar.DAY_OF_MONTH, 1);
                it.add(extraDay);
            }

            // Add remaining holidays
            if (isSameDayOfYear(november1st, holiday)) {
                Calendar extraDay = new ISOCalendar(holiday.get(Calendar.YEAR), Calendar.NOVEMBER, 2);
                it.add(extraDay);
            } else if (isSameDayOfYear(november11th, holiday)) {
                Calendar extraDay = new ISOCalendar(holiday.get(Calendar.YEAR), Calendar.NOVEMBER, 15);
                it.add(extraDay);
            } else if (isSameDayOfYear(december25th, holiday)) {
                // For a Wednesday Christmas, i from 1 to 6 gives Thursday 26 through Tuesday 31,
                // and the weekday test keeps 26, 27, 30 and 31.
                for (int i = 1; i < 7; ++i) {
                    Calendar extraDay = new ISOCalendar();
                    extraDay.setTime(holiday.getTime());
                    extraDay.add(Calendar.DAY_OF_MONTH, i);
                    dayOfWeek = extraDay.get(Calendar.DAY_OF_WEEK);
                    if (dayOfWeek != Calendar.SATURDAY
                        && dayOfWeek != Calendar.SUNDAY) {
                        it.add(extraDay);
                    }
                }
            }
        }
        // Because insertions happen next to their source holiday, the list goes through
        // sortAndRemoveDuplicates before it is returned.
        return sortAndRemoveDuplicates(holidays);
    }

    /**
     * Upper bound per year, summed from the parent's count plus one term for each extra-day rule.
     */
    @Override
    public int getMaximumHolidaysPerYear() {
        return super.getMaximumHolidaysPerYear()          // Official holidays
               + 1                        // + November 2nd
               + 1                        // + November 15th
               + 5                        // + Mondays before a holiday on a Tuesday
               + 1                        // + Fridays after a holiday on a Thursday
               + 7;                       // + weekdays following Christmas day
    }
}
