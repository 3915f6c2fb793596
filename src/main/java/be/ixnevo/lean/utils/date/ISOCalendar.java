package be.ixnevo.lean.utils.date;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An extended implementation for {@link GregorianCalendar}
 * Compatibility with ISO 8601 (monday = first day in week + 4 first days for the year)
 * 
 */
public class ISOCalendar extends GregorianCalendar {

	public ISOCalendar() {
		super();
		setFirstDayOfWeek(Calendar.MONDAY);
		setMinimalDaysInFirstWeek(4);
	}

	public ISOCalendar(int year, int month, int dayOfMonth) {
		super(year, month, dayOfMonth);
		setFirstDayOfWeek(Calendar.MONDAY);
		setMinimalDaysInFirstWeek(4);
	}

}
