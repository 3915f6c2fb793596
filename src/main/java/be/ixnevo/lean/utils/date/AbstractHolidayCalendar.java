package be.ixnevo.lean.utils.date;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract implementation of {@link HolidayCalendar}
 * 
 */
public abstract class AbstractHolidayCalendar implements HolidayCalendar {

	/**
	 * Sort dates and remove duplicates
	 */
	protected List<Calendar> sortAndRemoveDuplicates(List<Calendar> holidays) {
		if ( holidays != null ) {
			Collections.sort(holidays,
					new Comparator<Calendar>() {
						public int compare(Calendar cal1, Calendar cal2) {
							if ( cal1.before(cal2) ) {
								return -1;
							}
							if ( cal1.equals(cal2) ) {
								return 0;
							}
							return 1;
						}
			});
			Calendar previousHoliday = null;
			Iterator<Calendar> it = holidays.iterator();
			while (it.hasNext()) {
				Calendar holiday = it.next();
				if ( previousHoliday != null && previousHoliday.equals(holiday)) {
					it.remove();
				} else {
					previousHoliday = holiday;
				}
			}
		}
		return holidays;
	}

	/**
	 * <li>Check if first and second have same {@link Calendar#MONTH}</li>
	 * <li>Check if first and second have same {@link Calendar#DAY_OF_MONTH}</li>
	 */
	protected boolean isSameDayOfYear(Calendar first, Calendar second) {
		return first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
			&& first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH);
	}

}
