/*
 * Lays out a month-based time axis in SVG and maps dates to x coordinates on it. Subclasses supply
 * the date range, the available width, the events, the link mode and whether scrolling is allowed.
 * initialize caches the history range, with the max date stretched to the latest event, and then
 * derives the column count and width. getX and getTimeBackground read that cached state, so
 * initialize must run before them. getTimeBackground emits the styles, the background, the year
 * and month labels, the month bands and, when wide enough, the weekend bands.
 */
package be.ixnevo.lean.utils;

import be.ixnevo.lean.session.Utilities;
import be.ixnevo.lean.utils.date.ISOCalendar;
import be.ixnevo.lean.vo.EventVO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jboss.seam.annotations.In;
import org.jboss.seam.international.LocaleSelector;

/**
 * Base class for SVG renderers drawing a time axis.
 * Contains common methods.
 */
public abstract class SVGRenderer {
	
	/**
	 * Lower bound for the month column width when scrolling is accepted; it is also the width used
	 * to decide whether the months fit well enough for per-month contrast.
	 */
	public static final double MONTH_WIDTH = 88;
	/**
	 * Weekend bands are drawn only when the average two-day width reaches this value.
	 */
	public static final double MIN_WEEK_END_WIDTH = 10;
	
	/**
	 * Set by setColumnSettings: when true, bands alternate per month and labels use pattern
	 * "MMMMM"; when false, bands alternate per year and labels use "MMM".
	 */
	protected boolean contrastByMonth = false;
	
	/**
	 * Milliseconds in 24 hours; days shortened or lengthened by daylight saving are not accounted
	 * for.
	 */
	private static final long DAY = 24*60*60*1000;
	
	/**
	 * Width of one month column; stays 0 until setColumnSettings runs with both history dates set.
	 */
	protected double monthWidth = 0.0;
	
	private double monthsWidth = 0.0;
	
	@In(create = true) private LocaleSelector localeSelector;
	
	@In(create = true) private Utilities utilities;	
	
	/**
	 * Number of month columns, counting both the first and the last month.
	 */
	protected double monthCount = 0;
	
	/**
	 * Cached by initialize; maxHistoryDate may be later than getMaxDate when an event falls after
	 * it.
	 */
	protected Date minHistoryDate = null;
	protected Date maxHistoryDate = null;
	
	/**
	 * Set by prepareGeneration so that exactly one of the two is true afterwards.
	 */
	protected boolean isLinkAnchorImplementation = false;
	protected boolean isLinkDomImplemenation = false;
	

	// flag indicating if initialize was already performed
	private boolean initialized = false;
	
	/**
	 * Forces a new call of {@link #initialize()} the next time it is invoked.
	 */
	protected void reInit() {
		this.initialized = false;
	}
	
	
	/**
	 * Computes once and then does nothing until reInit clears the flag; the dates must be set
	 * first because setColumnSettings reads both.
	 */
	protected void initialize() {
		if (!initialized) {
			minHistoryDate = getMinDate();
			maxHistoryDate = getMaxDateWithEvents();
			setColumnSettings();
			
			initialized = true;
		}
	}
	
	/**
	 * This method should be called before the SVG is generated. It reads the
	 * link implementation setting and falls back to ANCHOR when it is unknown.
	 */
	protected void prepareGeneration() {
		// Parameter linkImplementation
		this.isLinkAnchorImplementation = "ANCHOR".equals(getLinkImplementation());
		this.isLinkDomImplemenation = "DOM".equals(getLinkImplementation());
		// Any value other than "ANCHOR" or "DOM" leaves both flags false, so anchor mode is
		// forced.
		if (!this.isLinkAnchorImplementation && !this.isLinkDomImplemenation) {
			this.isLinkAnchorImplementation = true;
			this.isLinkDomImplemenation = false;
		}
	}
	
	
	/**
	 * Example: min Nov 2020, max Feb 2021 gives a month difference of 12 + (1 - 10) = 3, so
	 * monthCount is 4; with a max width of 600, monthWidth is 150, maxMonths is about 6.8,
	 * contrastByMonth becomes true and monthsWidth is 600.
	 */
	private void setColumnSettings() {
		// With a missing date the previous column values stay in place, which are zeros before the
		// first successful run.
		if (minHistoryDate == null || maxHistoryDate == null) {
			return;
		}
		
		int diffMonths = getMonthDiff(minHistoryDate, maxHistoryDate);
		
		monthCount = diffMonths + 1;
		
		double maxMonths = getMaxWidth()/MONTH_WIDTH;
		monthWidth = (getMaxWidth())/monthCount;
		
		// With scrolling, columns never shrink below 88, so the total width may exceed
		// getMaxWidth; without it, the months are squeezed to fit.
		if (isAcceptScrolling() && monthWidth < MONTH_WIDTH) {
			monthWidth = MONTH_WIDTH;
		}
		
		// Per-month contrast is used only when all months would fit at the 88-unit width.
		if (monthCount > maxMonths) {
			contrastByMonth = false;
		} else {
			contrastByMonth = true;
		}
		
		monthsWidth = monthCount*monthWidth;
	}

	protected double getMonthsWidth() {
		return monthsWidth;
	}

	/**
	 * Counts month-field changes and ignores days: Jan 31 to Feb 1 gives 1, Feb 1 to Feb 28 gives
	 * 0; the result is negative when to precedes from.
	 */
	protected int getMonthDiff(Date from, Date to) {
		Calendar minCal = new ISOCalendar();
		minCal.setTime(from);

		Calendar maxCal = new ISOCalendar();
		maxCal.setTime(to);

		return (maxCal.get(Calendar.YEAR)-minCal.get(Calendar.YEAR))*12 + 
				(maxCal.get(Calendar.MONTH)-minCal.get(Calendar.MONTH));
	}

	protected int getYearDiff(Date from, Date to) {
		Calendar minCal = new ISOCalendar();
		minCal.setTime(from);
		
		Calendar maxCal = new ISOCalendar();
		maxCal.setTime(to);

		return maxCal.get(Calendar.YEAR)-minCal.get(Calendar.YEAR);
	}

	/**
	 * One-based: any date in the month of minHistoryDate maps to column 1.
	 */
	protected int getColumnNr(Date statusTime) {
		int diffMonths = getMonthDiff(minHistoryDate, statusTime);
		
		return (diffMonths+1);
	}
	
	/**
	 * Get exact X coordinate of a date.
	 */
	protected double getX(Date statusTime) {
		Calendar gc = new ISOCalendar();
		gc.setTime(statusTime);
		
		double daysInMonth = gc.getActualMaximum(Calendar.DAY_OF_MONTH); 
		// Fractional days elapsed in the month: day 16 at 12:00 gives 15.5.
		double day = (gc.get(Calendar.DAY_OF_MONTH)-1)+gc.get(Calendar.HOUR_OF_DAY)/24.0+gc.get(Calendar.MINUTE)/24.0/60.0;

		// Example: monthWidth 150 in a 30-day month with day 15.5 gives 77.5, which is then added
		// to the start x of the date's column.
		double positionInMonth = (monthWidth*day)/daysInMonth;

		int columnNr = getColumnNr(statusTime);
		double startPositionMonthInGraph = (columnNr-1)*monthWidth;

		return startPositionMonthInGraph+positionInMonth;
	}
	
	/**
	 * Example: 3.14159 becomes (int)(314.659) = 314, giving "3.14"; integral values print without
	 * a decimal part, so 5.0 gives "5".
	 */
	protected String round2(double n) {
		// returns number rounded to 2 places past decimal
        // in the form of a string
        //
        // the int cast removes decimal places
		
		if (n==(int)n) {
			return Integer.toString((int)n);
		}
		
		return Double.toString(((int) ((n + 0.005) * 100)) / 100.0);
	}
	
	/**
	 * Needs initialize to have run with both history dates set; month labels sit at height+10 and
	 * year labels at height+25.
	 */
	protected String getTimeBackground(double height) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("  <style type=\"text/css\">\n");
		sb.append("        <![CDATA[\n");
		sb.append("\t.year{font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 14px; fill: black; text-anchor: middle }\n");
		sb.append("\t.month{font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10px; text-anchor: middle }\n");
		sb.append("\t.dayOfMonth{font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10px; }\n");
		sb.append("\t.weekend{fill:blue; opacity:.2 }\n");
		sb.append("]]>\n");
		sb.append("  </style>\n");		
		
		sb.append("        <rect x='0' y='0' width='").append(round2(getMonthsWidth())).append("' height='").append(round2(height)).append("' fill='white'/>\n");

		Calendar gc = new ISOCalendar();

		gc.setTime(minHistoryDate);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy", localeSelector.getLocale());
		sdf.applyPattern("yyyy");

		// Display year and month data.
		double monthTextY = height+25.0;

		// Years are counted inclusively from the year fields, so Dec 2020 to Jan 2021 gives 2.
		int years = getYearDiff(minHistoryDate, maxHistoryDate)+1;
		int startPosYear = 0;
		
		// Loop over the years; the first and last year may contain fewer than 12 months.
		for (int i = 0; i < years; i++){
			// Example: a single year from Mar (2) to Aug (7) gives 12 - 2 = 10, minus 12 - 8 = 4,
			// so 6 months.
			int monthsInYear = 0;
			
			if (i == 0){
				// first year, count from the starting month
				monthsInYear = (12 - gc.get(Calendar.MONTH));

				//check if this is also the last year, then a subtraction from the ending month is needed
				if (i == years-1){
				    gc.setTime(maxHistoryDate);

				    // Note that 0 indicates January in java.
				    monthsInYear -= 12-(gc.get(Calendar.MONTH)+1);
				}
			}else if (i == years-1){
				//this is the last year, just count the months used
				gc.setTime(maxHistoryDate);

				// Note that 0 indicates January in java.
				monthsInYear = gc.get(Calendar.MONTH)+1;
			}else{
				//this is a year inbetween, can advance in time and is a normal year
				gc.add(Calendar.YEAR, 1);
				// gc was moved forward one year, so the label shows the year in between.
				monthsInYear = 12;
			}
			
			double yearDx = monthsInYear*monthWidth;
			sb.append("        <text x='").append(round2(startPosYear)).append("' y='").append(round2(monthTextY)).append("' dx='").append(round2(yearDx)).append("' dy='15' class=\"year\">").append(sdf.format(gc.getTime())).append("</text>\n");
			// The start position is kept as an int, which drops the fractional part of each year's
			// width.
			startPosYear = (int)(startPosYear+yearDx);
		}

		// Draw the month rectangles, with alternating colors per month or per year.

		gc.setTime(minHistoryDate);

		if (contrastByMonth) {
			sdf.applyPattern("MMMMM");
		} else {
			sdf.applyPattern("MMM");
		}

		// prevYear 0 means no year seen yet: the first month gets lightgrey, and the colour then
		// flips at each change of year.
		int prevYear = 0;
		String fillColor = null;
		for (int i=0; i<monthCount; i++) {
			if (contrastByMonth) {
				fillColor = ((i % 2) ==0) ? "lightgrey" : "darkgrey";
			} else {
				if (prevYear != 0) {
					if (prevYear != gc.get(Calendar.YEAR)) {
						prevYear = gc.get(Calendar.YEAR);
						fillColor = fillColor.equals("darkgrey") ? "lightgrey" : "darkgrey";
					}
				} else {
					prevYear = gc.get(Calendar.YEAR);
					fillColor = "lightgrey";
				}
			}
			sb.append("        <rect x='").append(round2(monthWidth*i)).append("' y='0' width='").append(round2(monthWidth)).append("' height='").append(round2(height)).append("' fill='")
					.append(fillColor).append("' opacity='.5'/>\n");
			
			// Month names come from the locale-aware formatter and are passed through
			// utilities.enc before going into the markup.
			sb.append("        <text x='").append(round2(monthWidth*i)).append("' y='").append((height + 10.0)).append("' dx='").append(round2(monthWidth)).append("' dy='15' class=\"month\">").append(utilities.enc(sdf.format(gc.getTime()))).append("</text>\n");		

			gc.add(Calendar.MONTH, 1);
		}
		
		if (shouldDisplayWeekEnds()) {
			displayWeekEnds(sb, height);
		}		
		return sb.toString();
	}
	
	/**
	 * Spans from the first day of the month of getMinDate to the first day of the month after
	 * maxHistoryDate. Example: January to March of a non-leap year is 90 days, and with monthsWidth
	 * 600 a day is about 6.67 wide, so a weekend is about 13.3, which is enough to draw the bands.
	 */
	private double getAverageWeekEndWidth() {
		// calculate min date
		Calendar cal = new ISOCalendar();
		cal.setTime(getMinDate());
		Calendar minCal = new ISOCalendar();
		minCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		minCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		minCal.set(Calendar.DAY_OF_MONTH, 1); // First day of month is used for the minDate.
		
		// calculate max date
		cal = new ISOCalendar();
		cal.setTime(maxHistoryDate);
		Calendar maxCal = new ISOCalendar();
		maxCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		maxCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		maxCal.set(Calendar.DAY_OF_MONTH, 1);
		maxCal.add(Calendar.MONTH, 1); // First day of next month is used for the maxDate.
		
		long diffMillis = maxCal.getTime().getTime() - minCal.getTime().getTime(); 
		// The long division already truncates to whole days before rounding.
		int days =  Math.round(diffMillis / DAY);
		
		// Dividing the monthsWidth by the number of days in the period
		// gives the average day width.
		double dayWidth = getMonthsWidth() / days;
		// Can be inaccurate, as some days have more or less minutes than 1440.
		// (daylight saving time...)
		
		// A weekend spans two days.
		return 2 * dayWidth;
	}
	
	private boolean shouldDisplayWeekEnds() {
		return MIN_WEEK_END_WIDTH <= getAverageWeekEndWidth();
	}
	
	/**
	 * Starts on day 1 of the first month, with the time-of-day fields taken from the epoch instant
	 * rather than from the current time.
	 */
	private void displayWeekEnds(StringBuffer sb, double height) {
		Calendar minCal = new ISOCalendar();
		minCal.setTime(getMinDate());
		
		// Start from the first day of the month of the min date.
		Calendar cal = new ISOCalendar();
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, minCal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, minCal.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		
		// Remaining weekend days when the month starts on a Saturday (2) or Sunday (1).
		int nbrWeekEndDays = 0;
		// Days to add to reach the next Saturday.
		int  daysToNextSaturday = 0;
		
		// Example: a month starting on Sunday has 1 weekend day left, and the next Saturday is 6
		// days ahead.
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				nbrWeekEndDays = 0;
				daysToNextSaturday = 5;
				break;
			case Calendar.TUESDAY:
				nbrWeekEndDays = 0;
				daysToNextSaturday = 4;
				break;
			case Calendar.WEDNESDAY:
				nbrWeekEndDays = 0;
				daysToNextSaturday = 3;
				break;
			case Calendar.THURSDAY:
				nbrWeekEndDays = 0;
				daysToNextSaturday = 2;
				break;
			case Calendar.FRIDAY:
				nbrWeekEndDays = 0;
				daysToNextSaturday = 1;
				break;
			case Calendar.SATURDAY:
				nbrWeekEndDays = 2;
				daysToNextSaturday = 7;
				break;
			case Calendar.SUNDAY:
				nbrWeekEndDays = 1;
				daysToNextSaturday = 6;
				break;
		}
		
		// Render weekend days belonging to the first month...
		double startX = 0;
		// A partial weekend runs from x 0 to the start of the following Monday; the label shows
		// that Monday's day of month, which is 1 plus the number of weekend days. Five more days
		// then reach the Saturday.
		if (nbrWeekEndDays > 0) {
			cal.add(Calendar.DAY_OF_MONTH, nbrWeekEndDays);
			double endX = getX(cal.getTime());
			
			sb.append("        <rect x='").append(round2(startX)).append("' y='0' width='").append(round2(endX - startX)).append("' height='").append(round2(height)).append("' class='weekend'/>\n");
			sb.append("        <text x=\"").append(round2(endX - startX)).append("\" y=\"").append(round2(height + 10.0)).append("\" class=\"dayOfMonth\">").append(1 + nbrWeekEndDays).append("</text>\n");

			// Next Saturday, 5 days further.
			cal.add(Calendar.DAY_OF_MONTH, 5);
		} else {
			// Move to the next Saturday.
			cal.add(Calendar.DAY_OF_MONTH, daysToNextSaturday);
		}
		
		// From here cal always points at a Monday, and each loop pass draws the band from Saturday
		// 00:00 up to that Monday.
		cal.add(Calendar.DAY_OF_MONTH, 2); // From Saturday, move on to the following Monday.
		Calendar maxCal = new ISOCalendar();
		maxCal.setTime(maxHistoryDate);
		Calendar endCal = new ISOCalendar();
		endCal.set(Calendar.YEAR, maxCal.get(Calendar.YEAR));
		endCal.set(Calendar.MONTH, maxCal.get(Calendar.MONTH));
		endCal.set(Calendar.DAY_OF_MONTH, 1);
		// The loop bound is the first day of the month after the month of maxHistoryDate.
		endCal.add(Calendar.MONTH, 1);
		
		// Render each full weekend up to the end of the last month.
		while (cal.before(endCal) || cal.equals(endCal)) {
			// Two DAY steps back from the Monday give the Saturday; the label shows the Monday's
			// day of month at endX.
			startX = getX(new Date(cal.getTime().getTime() - DAY - DAY));
			double endX = getX(cal.getTime());
			sb.append("        <rect x='").append(round2(startX)).append("' y='0' width='")
					.append(round2(endX - startX)).append("' height='")
					.append(round2(height))
					.append("' class='weekend'/>\n");
			sb.append("        <text x=\"").append(round2(endX)).append("\" y=\"").append(round2(height + 10.0)).append("\" class=\"dayOfMonth\">").append(cal.get(Calendar.DAY_OF_MONTH)).append("</text>\n");
			
			cal.add(Calendar.DAY_OF_MONTH, 7);
		}
		
		cal.add(Calendar.DAY_OF_MONTH, -2);  
		// So if the graph stops on a Saturday (still in the last month), an extra rectangle has to be drawn:
		if (cal.get(Calendar.MONTH) == maxCal.get(Calendar.MONTH)) {
			startX = getX(cal.getTime());
			sb.append("        <rect x='").append(round2(startX)).append("' y='0' width='").append(round2((getMonthsWidth() - startX))).append("' height='").append(round2(height)).append("' class='weekend'/>\n");
		}
	}
	
	protected abstract Date getMinDate();
	
	/**
	 * Returns the later of getMaxDate and the latest event date; it is null only when getMaxDate
	 * is null and there are no events.
	 */
	private Date getMaxDateWithEvents() { 
	    // Stretch the max date up to the latest event, if it is later.
		Date latestDate = getMaxDate();
		
	    for (EventVO event : getEvents()) {
	        if (latestDate == null || latestDate.before(event.getDate())) { 
				latestDate = event.getDate();
	        }
	    }
	    
	    return latestDate;
	}    
	
	/**
	 * Latest date of the range, before any stretching to later events.
	 */
	protected abstract Date getMaxDate();
	
	protected abstract double getMaxWidth();
	
	/**
	 * Expected to be "ANCHOR" or "DOM"; prepareGeneration reads it twice.
	 */
	protected abstract String getLinkImplementation();
	
	protected abstract boolean isAcceptScrolling();
	
	/**
	 * Iterated by getMaxDateWithEvents, so it must not be null.
	 */
	protected abstract List<EventVO> getEvents();
}
