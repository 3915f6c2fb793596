package be.ixnevo.lean.utils.date;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/**
 * Week-day sums with the program's holiday calendar. 2026: Ascension Thursday 14 May,
 * Whit Monday 25 May.
 */
public class DateUtilitiesImplTest {

    private final TimeZone defaultZone = TimeZone.getDefault();
    private final DateUtilities dates = new DateUtilitiesImpl();
    private final HolidayCalendar belgium = new BelgianOfficialHolidayCalendar();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    /** A time in May 2026 in the default zone. */
    private static Date may(int day, int hour) {
        Calendar cal = new ISOCalendar(2026, Calendar.MAY, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return cal.getTime();
    }

    @Test
    public void addingWeekDaysSkipsTheFirstHolidayAfterTheWholeWeeks() {
        // Mon 4 May + 8: a week to Mon 11, then Tue, Wed, (Ascension), Fri
        assertEquals(may(15, 0), dates.addWeekDays(may(4, 0), 8, belgium));
    }

    @Test
    public void subtractingWeekDaysSkipsTheHolidaysOfTheSpan() {
        // Tue 26 May - 5: Fri 22 to Mon 18, Whit Monday skipped
        assertEquals(may(18, 0), dates.substractWeekDays(may(26, 0), 5, belgium));
        // from Whit Monday at midnight: none of the holiday lies in the span
        assertEquals(may(18, 0), dates.substractWeekDays(may(25, 0), 5, belgium));
        // Mon 18 May - 2: Fri, (Ascension), Wed
        assertEquals(may(13, 0), dates.substractWeekDays(may(18, 0), 2, belgium));
    }

    @Test
    public void halfDaysFollowTheDefaultZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Wed 20 May 9:00 is before noon: + 0.5 gives the next midnight, - 0.5 the noon before
        assertEquals(may(21, 0), dates.addWeekDays(may(20, 9), 0.5, belgium));
        assertEquals(may(19, 12), dates.substractWeekDays(may(20, 9), 0.5, belgium));
    }
}
