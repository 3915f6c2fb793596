/*
 * Builds an SVG burn-down chart of the estimated hours left (ETC) per item, with one stacked
 * column for each time period. getChartData builds a ChartData once and caches it. It reads the
 * start and end dates from the abstract hooks, picks a time unit, snaps the bounds to period
 * starts, and collects the item states and spread actual hours for each period. It then fits
 * straight trend lines to the baseline and extra totals and projects a release point, which can
 * change the unit and rebuild the data. generate() either draws a no-data box or has setPeriods
 * build the axis labels and outputSVG draw stripes, axes, event markers, bars, budget dots and
 * trend lines. Subclasses supply dates, states, activity reports, baseline and events, and an
 * "ItemChanged" event clears the cache.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.utils.TextUtilities;
import be.ixnevo.lean.utils.date.ISOCalendar;
import be.ixnevo.lean.vo.EventVO;

import jamlab.Polyfit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ejb.Remove;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.core.Conversation;
import org.jboss.seam.international.LocaleSelector;

public abstract class BurnDownChartImpl implements BurnDownChart {

	/**
	 * The unit constants run from coarse to fine and index both UNIT_MILLIS and UNIT_CALENDAR;
	 * getUnit depends on this order because it steps to a finer unit with unit++ and steps back
	 * with unit - 1.
	 */
	public static final int BY_MONTH = 0;

	public static final int BY_WEEK = 1;

	public static final int BY_DAY = 2;

	public static final int BY_HOUR = 3;

	public static final int BY_MINUTE = 4;

	public static final int BY_SECONDS = 5;

	public static final int BY_MILLIS = 6;

	/**
	 * Reported height of the whole chart; the plotted area in outputSVG is 400 high and is shifted
	 * down by the outer translate, with labels below it.
	 */
	public static final int HEIGHT = 470;

	/**
	 * Extra width for the y-axis legend, added by getWidthForPeriods and removed again by getX to
	 * recover the plot width.
	 */
	public static final int Y_LEGEND_WIDTH = 65;

	/**
	 * Length of one period of each unit, in the measure of Date.getTime differences; getNbrPeriods
	 * divides spans by it and getCalculatedVelocity uses it to convert a per-period slope into a
	 * per-week one.
	 */
	public static final long[] UNIT_MILLIS = { GlobalUtilities.MONTH, GlobalUtilities.WEEK,
			GlobalUtilities.DAY, GlobalUtilities.HOUR, GlobalUtilities.MINUTE, GlobalUtilities.SECOND, GlobalUtilities.MILLI };

	/**
	 * Calendar field that moves a calendar by one period of each unit; the release date, period
	 * ends, bound snapping and the actuals spreading all add 1 of this field.
	 */
	public static final int[] UNIT_CALENDAR = { Calendar.MONTH,
			Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
			Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };

	/**
	 * getUnit thresholds: a unit is acceptable when its period count is near PREFERRED_PERIODS,
	 * above MIN_PERIODS and not over MAX_PERIODS.
	 */
	public static final int MIN_PERIODS = 4;

	public static final int PREFERRED_PERIODS = 20;

	public static final int MAX_PERIODS = 60;

	public static final int NO_ITEMS_WIDTH = 200;

	@In
	private EntityManager em;

	@In(create=true)
	private Map<String, String> messages;

	/**
	 * Chooses how bars link to items: "DOM" uses an onclick script, and "ANCHOR" or any other
	 * value, including null, falls back to xlink anchors in outputSVG.
	 */
	private String extLinkImpl;

	private boolean mini;

	/**
	 * Lazily built by getChartData and cleared by resetChartData; outputSVG, getX and drawLine
	 * read this field directly, so getChartData must have run first, as it does through
	 * generate().
	 */
	private ChartData chartData;

	@In
	private Conversation conversation;

	@In(create = true)
	private MyPermissionResolver permission;

	@In(create=true)
	private Utilities utilities;

	@In(create=true)
	private LocaleSelector localeSelector;

	/**
	 * Equals the length of COLORS (7*7*7), so getSVGColor wraps item indexes back into the table.
	 */
	public static final int NBR_COLORS = 343;

	/**
	 * Calling this forces the whole chart computation if it has not happened yet.
	 */
	public int getHeight() {
		return getChartData().height;
	}

	/**
	 * Prints whole numbers with no decimals; otherwise it adds 0.005 and truncates to two
	 * decimals, e.g. 2.456 becomes (int)(246.1)/100. = 2.46 and 3.14159 becomes 3.14.
	 */
	protected String round2(double n) {
		if (n == (int) n)
			return Integer.toString((int) n);
		else
			return Double.toString((int) ((n + 0.005) * 100) / 100.);
	}

	/**
	 * Turns the fitted baseline slope (hours per chart period, coefficient 0) into hours per week
	 * by the ratio WEEK / UNIT_MILLIS[unit]. When an extra-items line exists its slope is
	 * subtracted, so the result is the net rate; with no fitted baseline it is 0.
	 */
	public double getCalculatedVelocity() {
		ChartData chartData = getChartData();
		// Gets the number of hours spent per week
		double velocity;
		if (chartData.baselineCoefs != null) {
			velocity = chartData.baselineCoefs[0] * GlobalUtilities.WEEK
					/ UNIT_MILLIS[chartData.unit];
			if (chartData.extraCoefs != null) {
				velocity -= chartData.extraCoefs[0] * GlobalUtilities.WEEK
						/ UNIT_MILLIS[chartData.unit];
			}
		} else {
			velocity = 0;
		}
		return velocity;
	}

	/**
	 * Generates the burn down chart.
	 * 
	 * @return the SVG representation
	 */
	public String generate() {
		// A null start date from getStartDate means there is nothing to chart, so a fixed message
		// box is drawn instead of the full SVG.
		if (getChartData().minDate == null)
			return noItems();
		else
			return outputSVG();
	}

	/**
	 * Pairs an item's state in one period with the actual hours spread into that period;
	 * getPeriodsData creates each pair with actuals 0 and addActuals grows it.
	 */
	private static class ItemStateAndActuals {

		private ItemState itemState;

		private Double actuals;

		private ItemStateAndActuals() {
		}

		private ItemStateAndActuals(ItemState itemState, Double actuals) {
			this.itemState = itemState;
			this.actuals = actuals;
		}

		public ItemState getItemState() {
			return itemState;
		}

		public void setItemState(ItemState itemState) {
			this.itemState = itemState;
		}

		public Double getActuals() {
			return actuals;
		}

		public void setActuals(Double actuals) {
			this.actuals = actuals;
		}	

	}

	public String getExtLinkImpl() {
		return extLinkImpl;
	}

	public void setExtLinkImpl(String extLinkImpl) {
		this.extLinkImpl = extLinkImpl;
	}

	public void setMini(boolean mini) {
		this.mini = mini;
	}

	public boolean isMini() {
		return mini;
	}

	/**
	 * Fits a straight line through the points (i, values[i]), where i is the period index, so the
	 * x axis counts periods from minDate. Callers treat coefficient 0 as the slope and coefficient
	 * 1 as the value at period 0. It returns null for null, empty or single-value input, or when
	 * the fit throws.
	 */
	private double[] getCoefs(double[] values) {
		if (values == null || values.length == 0)
			return null;
		double[] xs = new double[values.length];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = i;
		}
		Polyfit polyfit;
		try {
			// A line needs at least two points; with fewer the caller gets null and no trend line
			// or release date is derived.
			if (values.length < 2)
				return null;
			polyfit = new Polyfit(xs, values, 1);
			double[] coefs = polyfit.getPolynomialCoefficients();
			for (int i = 0; i < coefs.length; i++) {
				// Tiny coefficients are forced to exactly 0 so that the callers' == 0 and != 0
				// tests treat a nearly flat line as horizontal rather than producing a huge
				// zero-crossing.
				if (Math.abs(coefs[i]) < .001) {
					coefs[i] = 0;
				}
			}
			return coefs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Everything derived for one rendering of the chart; it is built once in getChartData and then
	 * read by the SVG output methods.
	 */
	protected static class ChartData {

		/**
		 * Number of period columns between minDate and maxDate; times 40 it gives the plot width.
		 */
		protected int nbrPeriods;

		protected int width;

		protected int height;

		protected int unit;

		protected Date minDate;

		protected Date maxDate;

		/**
		 * One map per period, in time order; each map links an item to its state and actuals, in
		 * the order getItemStates returned them, which sets the bar stacking order.
		 */
		protected List<Map<Item, ItemStateAndActuals>> itemStates;

		/**
		 * Item id to a 1-based index, handed out in first-seen order; the item's color is
		 * colors.get(index - 1).
		 */
		protected Map<Long, Integer> itemIndexes;

		protected List<String> colors;

		/**
		 * Ids of the items present at the baseline date; null when there is no baseline, in which
		 * case every item counts as baseline.
		 */
		protected Set<Long> baselineItemIds;

		protected double[] baselineCoefs;

		protected double[] extraCoefs;

		/**
		 * Position of the projected release, in periods from minDate (it may be fractional); null
		 * when no release point was found.
		 */
		protected Double releaseX;

		protected Date releaseDate;

	}

	/**
	 * Builds and caches ChartData in one pass: bounds, unit, per-period data, baseline split,
	 * fitted lines, release projection and final size. The same object is returned until
	 * resetChartData clears it.
	 */
	private ChartData getChartData() {
		if (chartData == null) {
			chartData = new ChartData();
			chartData.minDate = getStartDate();
			chartData.height = HEIGHT;
			if (chartData.minDate == null) {
				chartData.width = NO_ITEMS_WIDTH;
			} else {
				// Events are included in the end date so their markers fall inside the drawn time
				// span.
				chartData.maxDate = getLatestDateWithEvents();
				chartData.itemIndexes = new HashMap<Long, Integer>();
				chartData.colors = new LinkedList<String>();
				// The unit is chosen from the raw span; both bounds are then snapped. minDate
				// moves to its period start and maxDate to the start of the period after it, so
				// maxDate is an exclusive end.
				chartData.unit = getUnit(chartData.minDate, chartData.maxDate);
				chartData.minDate = getPeriodStart(chartData.minDate,
						chartData.unit).getTime();
				Calendar endCal = getPeriodStart(chartData.maxDate,
						chartData.unit);
				endCal.add(UNIT_CALENDAR[chartData.unit], 1);
				chartData.maxDate = endCal.getTime();
				// Besides returning the per-period maps, getPeriodsData fills itemIndexes and
				// colors as side effects.
				chartData.itemStates = getPeriodsData(chartData.minDate,
						chartData.maxDate, chartData.itemIndexes,
						chartData.colors, chartData.unit);
				chartData.baselineItemIds = new HashSet<Long>();
				// The items live at the baseline date form the baseline; any item added later is
				// an "extra" and is plotted below zero.
				if (getBaseline() != null) {
					for (ItemState is : getItemStates(getBaseline())) {
						chartData.baselineItemIds.add(is.getItem().getId());
					}
				} else {
					chartData.baselineItemIds = null;
				}
				// Per-period sums for the two fits; extra items are summed as negative values so
				// they lie below the zero line. E.g. baseline ETCs 5 and 3 with an extra ETC of 4
				// give baselineTotal 8 and extraTotal -4.
				double[] baselineTotals = new double[chartData.itemStates
						.size()];
				double[] extraTotals;
				if (chartData.baselineItemIds != null) {
					extraTotals = new double[chartData.itemStates.size()];
				} else {
					extraTotals = null;
				}
				int i = 0;
				for (Map<Item, ItemStateAndActuals> iss : chartData.itemStates) {
					double baselineTotal = 0;
					double extraTotal = 0;
					for (Entry<Item, ItemStateAndActuals> entry : iss
							.entrySet()) {
						ItemStateAndActuals isaa = entry.getValue();
						ItemState is = isaa.getItemState();
						boolean isExtra = chartData.baselineItemIds != null
								&& !chartData.baselineItemIds.contains(is
										.getItem().getId());
						if (isExtra) {
							extraTotal -= is.getEtc();
						} else {
							baselineTotal += is.getEtc();
						}
					}
					baselineTotals[i] = baselineTotal;
					if (chartData.baselineItemIds != null) {
						extraTotals[i] = extraTotal;
					}
					i++;
				}
				chartData.baselineCoefs = getCoefs(baselineTotals);
				boolean hasReleaseDate;
				chartData.extraCoefs = null;
				// With both lines, the release is where they cross. Baseline a1*x+b1 meets extra
				// a2*x+b2 at x = (b2-b1)/(a1-a2). E.g. baseline 100-10x and extra -20+2x give
				// denominator -12 and releaseX = -120/-12 = 10, where both lines are at 0.
				if (chartData.baselineItemIds != null
						&& chartData.baselineCoefs != null) {
					chartData.extraCoefs = getCoefs(extraTotals);
					double denominator = chartData.baselineCoefs[0]
							- chartData.extraCoefs[0];
					// The baseline's slope must be lower than the extra
					// items' slope for both lines to meet
					if (denominator < 0) {
						chartData.releaseX = (chartData.extraCoefs[1] - chartData.baselineCoefs[1])
								/ denominator;
						double releaseY = chartData.releaseX
								* chartData.baselineCoefs[0]
								+ chartData.baselineCoefs[1];
						// The baseline is still above zero where the lines cross, so it reaches
						// zero on its own first; the extra line is dropped and the release becomes
						// the baseline's zero crossing.
						if (releaseY > 0) {
							// The lines meet above zero: use only the
							// baseline.
							chartData.extraCoefs = null;
							denominator = chartData.baselineCoefs[0];
							// If the baseline is a horizontal line (Nbr of
							// hours is constant)
							if (denominator != 0) {
								chartData.releaseX = -chartData.baselineCoefs[1]
										/ denominator;
								hasReleaseDate = chartData.releaseX >= 0;
							} else {
								hasReleaseDate = false;
							}
						} else {
							// A crossing before period 0 (negative releaseX) is not a release
							// date.
							hasReleaseDate = chartData.releaseX >= 0;
						}
					} else {
						hasReleaseDate = false;
					}
				} else if (chartData.baselineCoefs != null) {
					// Without a baseline split the release is where the single trend line hits
					// zero, x = -b/a. E.g. coefficients (-5, 40) give 8 periods; a rising line (5,
					// 40) gives -8, which is rejected.
					double denominator = chartData.baselineCoefs[0];
					// If the baseline is a horizontal line (Nbr of hours is
					// constant)
					if (denominator != 0) {
						chartData.releaseX = -chartData.baselineCoefs[1]
								/ denominator;
						hasReleaseDate = chartData.releaseX >= 0;
					} else {
						hasReleaseDate = false;
					}
				} else {
					hasReleaseDate = false;
				}
				// The release date is minDate plus releaseX rounded up to whole periods; e.g. a
				// releaseX of 7.3 adds 8 units.
				if (hasReleaseDate && chartData.releaseX != null) {
					Calendar releaseCal = new ISOCalendar();
					releaseCal.setTime(chartData.minDate);
					releaseCal.add(UNIT_CALENDAR[chartData.unit],
							(int) Math.ceil(chartData.releaseX));
					// We want chartData.maxDate to be the same as the release
					// date, else the release date will not be visible on the
					// screen.
					if (releaseCal.getTime().after(chartData.maxDate)) {
						int newUnit = getUnit(chartData.minDate, releaseCal.getTime());
						if(chartData.unit != newUnit) {
							// The time unit has changed: recalculate...
							// Reset max date (we'll use the release date instead
							// at the end)
							chartData.minDate = getPeriodStart(chartData.minDate,
									chartData.unit).getTime();
							endCal = getPeriodStart(chartData.maxDate,
									chartData.unit);
							endCal.add(UNIT_CALENDAR[chartData.unit], 1);
							chartData.maxDate = endCal.getTime();
							// Chart parameters have changed: recalculate data
							chartData.itemStates = getPeriodsData(chartData.minDate,
									chartData.maxDate, chartData.itemIndexes,
									chartData.colors, newUnit);
							// The slope cannot change with a time period change: it
							// will stay the same time frame.
							// The release date (x coordinate) is set in the old
							// period's unit, so we need to make the appropriate
							// conversion.
							Calendar prevUnitCal = new ISOCalendar(2000, 0, 1);
							Calendar newUnitCal = new ISOCalendar(2000, 0, 1);
							long milliStart = prevUnitCal.getTimeInMillis();
							prevUnitCal.add(UNIT_CALENDAR[chartData.unit], 1);
							long prevUnitEnd = prevUnitCal.getTimeInMillis();
							newUnitCal.add(UNIT_CALENDAR[newUnit], 1);
							long newUnitEnd = newUnitCal.getTimeInMillis();
							double proportion = (newUnitEnd - milliStart)/(double)(prevUnitEnd - milliStart); 
							chartData.baselineCoefs[0] = chartData.baselineCoefs[0] * proportion;
							chartData.releaseX = chartData.releaseX / proportion;
							if(chartData.extraCoefs != null) {
								chartData.extraCoefs[0] = chartData.extraCoefs[0] * proportion;
							}
							chartData.unit = newUnit;
						}
						// The end moves to the release date itself so the release marker is on
						// screen.
						chartData.maxDate = releaseCal.getTime();
					}
					chartData.releaseDate = releaseCal.getTime();
				}
				// releaseX may have been set by a crossing that was later rejected; clearing it
				// here stops outputSVG and drawLine from drawing a release point or cutting the
				// lines at it.
				if (!hasReleaseDate) {
					chartData.releaseX = null;
				}
				// The width follows from the final bounds and unit, after any widening for the
				// release date.
				chartData.nbrPeriods = getNbrPeriods(chartData.minDate,
							chartData.maxDate, chartData.unit);
				chartData.width = getWidthForPeriods(chartData.nbrPeriods);
			}
		}
		return chartData;
	}

	public int getWidth() {
		return getChartData().width;
	}

	/**
	 * Each period column is 40 pixels wide, the same step outputSVG, drawLine and the release
	 * marker use to turn a period index into x.
	 */
	private int getChartWidth(int nbrPeriods) {
		return nbrPeriods * 40;
	}

	private int getWidthForPeriods(int nbrPeriods) {
		return Y_LEGEND_WIDTH + getChartWidth(nbrPeriods);
	}

	/**
	 * Walks from months toward milliseconds and stops at the first unit whose period count exceeds
	 * PREFERRED_PERIODS. If the coarser count was under MIN_PERIODS the finer unit wins (at
	 * BY_MONTH the previous count is 0, so more than 20 months keeps months). If the finer count
	 * is over MAX_PERIODS the coarser unit wins. Otherwise the one nearer 20 wins; e.g. counts 6
	 * then 22 give |6-20|=14 against |22-20|=2, so the finer unit. If no unit ever exceeds 20,
	 * BY_MILLIS is returned.
	 */
	private int getUnit(Date minDate, Date maxDate) {
		int unit = BY_MONTH;
		int previousNbrPeriods = 0;
		while (unit <= BY_MILLIS) {
			int nbrPeriods = getNbrPeriods(minDate, maxDate, unit);
			if (nbrPeriods > PREFERRED_PERIODS) {
				// If the max date is a long time from the min date, we would
				// need only a few points with some periods of time
				// between points: we prefer to keep some possible points in
				// between
				if (previousNbrPeriods < MIN_PERIODS) {
					return unit;
				} else if (nbrPeriods > MAX_PERIODS) {
					// The last period is still too high
					return unit - 1;
				} else {
					if (Math.abs(previousNbrPeriods - PREFERRED_PERIODS) < Math
							.abs(nbrPeriods - PREFERRED_PERIODS)) {
						return unit - 1;
					} else {
						return unit;
					}
				}
			}
			unit++;
			previousNbrPeriods = nbrPeriods;
		}
		return BY_MILLIS;
	}

	/**
	 * Get the number of periods from begin to end.
	 * 
	 * @param begin
	 * @param end
	 * @return The number of periods between begin and end.
	 */
	private int getNbrPeriods(Date begin, Date end, int unit) {
		Calendar c = new ISOCalendar();
		c.setTime(begin);
		Calendar e = new ISOCalendar();
		e.setTime(end);
		// Months have no fixed length, so they are counted by stepping: starting at 1, each month
		// step while c is still before e adds one. Equal dates give 1, and an end exactly two
		// months later gives 3.
		if (unit == BY_MONTH) {
			int nbrPeriods = 1;
			// Add month count to nbrPeriods.
			while (c.before(e)) {
				nbrPeriods++;
				c.add(Calendar.MONTH, 1);
			}
			return nbrPeriods;
		} else {
			// Other units start from the rounded-up number of unit lengths, then check that count
			// against the calendar. E.g. a 1.5-unit span gives ceil 2. If stepping one unit from
			// begin lands on a field value that differs from end's, the end lies in a further
			// calendar period, so the count becomes 3. Only the single UNIT_CALENDAR field is
			// compared.
			long diff = end.getTime() - begin.getTime();
			long unitDiff = UNIT_MILLIS[unit];
			int nbrPeriods = (int) Math.ceil((double) diff / (double) unitDiff);
			c.add(UNIT_CALENDAR[unit], nbrPeriods - 1);
			if (c.get(UNIT_CALENDAR[unit]) != e.get(UNIT_CALENDAR[unit])) {
				nbrPeriods++;
			}
			return nbrPeriods;
		}
	}

	/**
	 * Return the end of the period in which dateInPeriod is contained.
	 * <p>
	 * Examples:
	 * <ul>
	 * <li>dateInPeriod = 2006/01/31:10:39:22, unit = HOUR -> 2006/01/31:11:00:00</li>
	 * <li>dateInPeriod = 2006/01/31:10:39:22, unit = MONTH -> 2006/02/01:00:00:00</li>
	 * </ul>
	 * 
	 * @param dateInPeriod
	 * @param unit
	 * @return A calendar representing the end of the given period.
	 */
	private Calendar getPeriodEnd(Date dateInPeriod, int unit) {
		// Each case rebuilds the date from its year, month and day and adds the larger fields back
		// one by one. The last field gets an extra +1, so the result is the start of the next
		// period, and overflow rolls over through Calendar.add. An unknown unit gives null.
		Calendar cal = new ISOCalendar();
		cal.setTime(dateInPeriod);
		Calendar end;
		switch (unit) {
		case BY_MONTH:
			end = new ISOCalendar(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), 1);
			end.add(Calendar.MONTH, 1);
			break;
		case BY_WEEK:
			// Moves back to the Monday of the date's week: Sunday goes back 6 days and any other
			// day goes back MONDAY - dayOfWeek, e.g. Wednesday by -2. Monday-first weeks with four
			// minimal days are then set before adding one week.
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// Set the date to a monday.
			if (dayOfWeek != Calendar.MONDAY) {
				cal.add(Calendar.DAY_OF_YEAR, dayOfWeek == Calendar.SUNDAY ? -6
						: Calendar.MONDAY - dayOfWeek);
			}
			end = new ISOCalendar(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			end.setFirstDayOfWeek(Calendar.MONDAY);
			end.setMinimalDaysInFirstWeek(4);
			end.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case BY_DAY:
			end = new ISOCalendar(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			end.add(Calendar.DAY_OF_YEAR, 1);
			break;
		case BY_HOUR:
			end = new ISOCalendar(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			end.add(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
			break;
		case BY_MINUTE:
			end = new ISOCalendar(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			end.add(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
			end.add(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 1);
			break;
		case BY_SECONDS:
			end = new ISOCalendar(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			end.add(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
			end.add(Calendar.MINUTE, cal.get(Calendar.MINUTE));
			end.add(Calendar.SECOND, cal.get(Calendar.SECOND) + 1);
			break;
		case BY_MILLIS:
			end = new ISOCalendar(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			end.add(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
			end.add(Calendar.MINUTE, cal.get(Calendar.MINUTE));
			end.add(Calendar.SECOND, cal.get(Calendar.SECOND));
			end.add(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND) + 1);
			break;
		default:
			end = null;
			break;
		}
		return end;
	}

	/**
	 * Starts from the first day of the year and jumps weekNumber - 1 weeks. It then nudges by a
	 * week when the WEEK_OF_YEAR field is below the target, or by up to two weeks back when it is
	 * above. The resulting date goes to utilities.getMondayOf; findDaysOfWeekInMonth and the
	 * monthly spreading of actuals both use it.
	 */
	private Calendar getMondayOf(int year, int weekNumber) {
		Calendar weekDay = new ISOCalendar(year, 0, 1);
		// Go to the requested week of the year
		weekDay.add(Calendar.WEEK_OF_YEAR, weekNumber - 1);
		if (weekDay.get(Calendar.WEEK_OF_YEAR) < weekNumber) {
			weekDay.add(Calendar.WEEK_OF_YEAR, 1);
		} else if (weekDay.get(Calendar.WEEK_OF_YEAR) > weekNumber) {
			weekDay.add(Calendar.WEEK_OF_YEAR, -1);
			if (weekDay.get(Calendar.WEEK_OF_YEAR) > weekNumber) {
				weekDay.add(Calendar.WEEK_OF_YEAR, -1);
			}
		}
		return utilities.getMondayOf(weekDay);
	}

	/**
	 * Finds the sum of days in the given month for the week that corresponds to
	 * the year and week number.
	 * 
	 * @param year
	 * @param month
	 * @param weekNumber
	 * @return The sum of days in the given month and year for the given week.
	 */
	private int findDaysOfWeekInMonth(int year, int month, int weekNumber) {
		// This method counts the days beginning at the Monday
		// for the given year-week to see how many days the given month
		// contains.
		Calendar weekDay = getMondayOf(year, weekNumber);
		// If the week's Monday is in another month, the week can still reach into this month
		// through its Sunday. Only then is the start moved back to the Monday for counting;
		// otherwise the count stays 0.
		boolean inMonth = weekDay.get(Calendar.MONTH) == month;
		// Check whether the end of the week is in the month.
		if (!inMonth) {
			weekDay.add(Calendar.DAY_OF_YEAR, 6);
			inMonth = weekDay.get(Calendar.MONTH) == month;
			// reset
			if (inMonth) {
				weekDay.add(Calendar.DAY_OF_YEAR, -6);
			}
		}
		int nbrDaysOfWeekInMonth = 0;
		if (inMonth) {
			// Counts the seven days that fall in the month and year. E.g. a week whose Monday is
			// the 29th of a 31-day month has 3 days in that month and 4 in the next.
			for (int i = 0; i < 7; i++) {
				if (weekDay.get(Calendar.MONTH) == month
						&& weekDay.get(Calendar.YEAR) == year) {
					nbrDaysOfWeekInMonth++;
				}
				weekDay.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		return nbrDaysOfWeekInMonth;
	}

	/**
	 * Returns null when the item has no state in that period, which is how callers skip periods
	 * where the item did not exist.
	 */
	private ItemState getItemState(Map<Item, ItemStateAndActuals> map, Item item) {
		ItemStateAndActuals isaa = map.get(item);
		if (isaa != null)
			return isaa.getItemState();
		else
			return null;
	}

	/**
	 * The item must be in the map: callers only call this after getItemState found it. The stored
	 * Double is replaced by the unboxed sum.
	 */
	private void addActuals(Map<Item, ItemStateAndActuals> map,
			ItemState itemState, double actualsToAdd) {
		ItemStateAndActuals isaa = map.get(itemState.getItem());
		isaa.setActuals(isaa.getActuals() + actualsToAdd);
	}

	/**
	 * Two phases. First it walks period ends from the end of startDate's period and asks
	 * getItemStates for the items live at each end, building one map per period. Then, with the
	 * ActivityReport read permission, it spreads each weekly activity report's hours over the
	 * periods that overlap that week.
	 */
	private List<Map<Item, ItemStateAndActuals>> getPeriodsData(Date startDate,
			Date endDate, Map<Long, Integer> itemIndexes, List<String> colors,
			int unit) {

		List<Map<Item, ItemStateAndActuals>> itemStates = new LinkedList<Map<Item, ItemStateAndActuals>>();

		// For each period, get the ItemState's active during that period.
		Calendar current = getPeriodEnd(startDate, unit);
		boolean inTimeFrame = true;
		boolean future = false;
		Date now = new Date();
		// A map is added before the loop test, so at least one period is always recorded. The loop
		// stops after recording the first period end that is not before endDate, or the first one
		// already past the current time. Periods wholly in the future therefore get no data even
		// when maxDate reaches a future release.
		while (inTimeFrame) {
			List<ItemState> iss = getItemStates(current.getTime());
			for (ItemState is : iss) {
				long itemId = is.getItem().getId();
				Integer itemIndex = itemIndexes.get(itemId);
				// New items get the next 1-based index and a color in first-seen order, so an item
				// keeps the same color in every period.
				if (itemIndex == null) {
					itemIndex = itemIndexes.size() + 1; // Index starts at 1
					itemIndexes.put(itemId, itemIndex);
					colors.add(getSVGColor(itemIndex));
				}
			}
			Map<Item, ItemStateAndActuals> map = new LinkedHashMap<Item, ItemStateAndActuals>();
			for (ItemState itemState : iss) {
				double actuals = 0;
				map.put(itemState.getItem(), new ItemStateAndActuals(itemState,
						actuals));
			}
			itemStates.add(map);
			inTimeFrame = current.getTime().before(endDate) && !future;
			current.add(UNIT_CALENDAR[unit], 1);
			future = current.getTime().after(now);
		}

		// The report query uses the week-year and week number of both bounds, since reports are
		// stored per week.
		if (permission.hasPermission("ActivityReport", "read")) {
			// Spread the weekly actual hours over the periods.
			Calendar startCal = new ISOCalendar();
			startCal.setTime(startDate);
			Calendar endCal = new ISOCalendar();
			endCal.setTime(endDate);
			List<ItemActivityReport> itemActivityReports = getItemActivityReports(
					utilities.getWeekYear(startCal), startCal
							.get(Calendar.WEEK_OF_YEAR), utilities
							.getWeekYear(endCal), endCal
							.get(Calendar.WEEK_OF_YEAR));
			for (ItemActivityReport itemActivityReport : itemActivityReports) {
				int year = itemActivityReport.getActivityreport().getWeek()
						.getYear();
				int weekNumber = itemActivityReport.getActivityreport()
						.getWeek().getNumber();
				double actuals = itemActivityReport.getNbrhours();
				Calendar currentCal;
				Iterator<Map<Item, ItemStateAndActuals>> iter;
				// The switch tests the Calendar field rather than the unit constant; each branch
				// walks currentCal from startDate one unit at a time in step with the period maps,
				// so map k stands for period k.
				switch (UNIT_CALENDAR[unit]) {
				// A week can straddle two months. The start month, taken from the report week's
				// Monday, gets hours × days-in-that-month / 7, and the next period where the item
				// exists gets the rest. E.g. 10 hours with 3 days in the start month put 4.29 in
				// it and 5.71 in the next. If the item was absent in the start month, that day
				// count stays 0 and the later period gets all 10 hours.
				case Calendar.MONTH:
					Calendar monday = getMondayOf(year, weekNumber);
					int startMonth = monday.get(Calendar.MONTH);
					boolean foundStartMonth = false;
					int nbrDaysInStartMonth = 0;
					currentCal = new ISOCalendar();
					currentCal.setTime(startCal.getTime());
					iter = itemStates.iterator();
					while (iter.hasNext()) {
						Map<Item, ItemStateAndActuals> map = iter.next();
						if (currentCal.get(Calendar.YEAR) == year
								&& currentCal.get(Calendar.MONTH) == startMonth) {
							ItemState itemState = getItemState(map,
									itemActivityReport.getItem());
							if (itemState != null) {
								nbrDaysInStartMonth = findDaysOfWeekInMonth(
										currentCal.get(Calendar.YEAR),
										startMonth, weekNumber);
								addActuals(map, itemState, actuals
										* ((double) nbrDaysInStartMonth / (double) 7));
							}
							foundStartMonth = true;
						} else if (foundStartMonth) {
							ItemState itemState = getItemState(map,
									itemActivityReport.getItem());
							if (itemState != null) {
								addActuals(map, itemState, actuals
										* ((double) 7 - nbrDaysInStartMonth)
										/ 7);
								foundStartMonth = false;
							}
						}
						currentCal.add(UNIT_CALENDAR[unit], 1);
					}
					break;
				// A week period takes the whole weekly amount when its year and week number match
				// the report's.
				case Calendar.WEEK_OF_YEAR:
					currentCal = new ISOCalendar();
					currentCal.setTime(startCal.getTime());
					iter = itemStates.iterator();
					while (iter.hasNext()) {
						Map<Item, ItemStateAndActuals> map = iter.next();
						if (currentCal.get(Calendar.YEAR) == year
								&& currentCal.get(Calendar.WEEK_OF_YEAR) == weekNumber) {
							ItemState itemState = getItemState(map,
									itemActivityReport.getItem());
							if (itemState != null) {
								addActuals(map, itemState, actuals);
							}
						}
						currentCal.add(UNIT_CALENDAR[unit], 1);
					}
					break;
				// Every day of the reported week gets an equal seventh of the hours.
				case Calendar.DAY_OF_MONTH:
					currentCal = new ISOCalendar();
					currentCal.setTime(startCal.getTime());
					iter = itemStates.iterator();
					while (iter.hasNext()) {
						Map<Item, ItemStateAndActuals> map = iter.next();
						if (currentCal.get(Calendar.YEAR) == year
								&& currentCal.get(Calendar.WEEK_OF_YEAR) == weekNumber) {
							ItemState itemState = getItemState(map,
									itemActivityReport.getItem());
							if (itemState != null) {
								addActuals(map, itemState, actuals / 7);
							}
						}
						currentCal.add(UNIT_CALENDAR[unit], 1);
					}
					break;
				// 168 is the number of hours in a week (7 × 24), so each matching hour gets its
				// share.
				case Calendar.HOUR_OF_DAY:
					currentCal = new ISOCalendar();
					currentCal.setTime(startCal.getTime());
					iter = itemStates.iterator();
					while (iter.hasNext()) {
						Map<Item, ItemStateAndActuals> map = iter.next();
						if (currentCal.get(Calendar.YEAR) == year
								&& currentCal.get(Calendar.WEEK_OF_YEAR) == weekNumber) {
							ItemState itemState = getItemState(map,
									itemActivityReport.getItem());
							if (itemState != null) {
								addActuals(map, itemState, actuals / 168);
							}
						}
						currentCal.add(UNIT_CALENDAR[unit], 1);
					}
					break;
				// 10080 is 7 × 24 × 60 minutes per week.
				case Calendar.MINUTE:
					currentCal = new ISOCalendar();
					currentCal.setTime(startCal.getTime());
					iter = itemStates.iterator();
					while (iter.hasNext()) {
						Map<Item, ItemStateAndActuals> map = iter.next();
						if (currentCal.get(Calendar.YEAR) == year
								&& currentCal.get(Calendar.WEEK_OF_YEAR) == weekNumber) {
							ItemState itemState = getItemState(map,
									itemActivityReport.getItem());
							if (itemState != null) {
								addActuals(map, itemState, actuals / 10080);
							}
						}
						currentCal.add(UNIT_CALENDAR[unit], 1);
					}
					break;
				// 604800 is the number of seconds in a week (7 × 24 × 3600).
				case Calendar.SECOND:
					currentCal = new ISOCalendar();
					currentCal.setTime(startCal.getTime());
					iter = itemStates.iterator();
					while (iter.hasNext()) {
						Map<Item, ItemStateAndActuals> map = iter.next();
						if (currentCal.get(Calendar.YEAR) == year
								&& currentCal.get(Calendar.WEEK_OF_YEAR) == weekNumber) {
							ItemState itemState = getItemState(map,
									itemActivityReport.getItem());
							if (itemState != null) {
								addActuals(map, itemState, actuals / 604800);
							}
						}
						currentCal.add(UNIT_CALENDAR[unit], 1);
					}
					break;
				// 604800000 is the number of milliseconds in a week.
				case Calendar.MILLISECOND:
					currentCal = new ISOCalendar();
					currentCal.setTime(startCal.getTime());
					iter = itemStates.iterator();
					while (iter.hasNext()) {
						Map<Item, ItemStateAndActuals> map = iter.next();
						if (currentCal.get(Calendar.YEAR) == year
								&& currentCal.get(Calendar.WEEK_OF_YEAR) == weekNumber) {
							ItemState itemState = getItemState(map,
									itemActivityReport.getItem());
							if (itemState != null) {
								addActuals(map, itemState, actuals / 604800000);
							}
						}
						currentCal.add(UNIT_CALENDAR[unit], 1);
					}
					break;
				}
			}
		}
		return itemStates;
	}

	/**
	 * Produces the SVG representation of the burn down chart.
	 * 
	 * @return the SVG representation
	 */
	private String outputSVG() {
		// periodStarts has one more entry than periodNames because it holds every boundary,
		// including the end of the last period.
		Date[] periodStarts = new Date[chartData.nbrPeriods + 1];
		String[] periodNames = new String[chartData.nbrPeriods];
		List<SuperPeriod> superPeriods = new LinkedList<SuperPeriod>();
		setPeriods(chartData.minDate, chartData.nbrPeriods, chartData.unit,
				periodStarts, periodNames, superPeriods);
		return outputSVG(periodStarts, periodNames, superPeriods);
	}

	/**
	 * Picks the label builder for the unit. Each builder fills the period boundaries and short
	 * names and adds coarser super-period labels to the list; the list is raw because its element
	 * type is private.
	 */
	private void setPeriods(Date minDate, int nbrPeriods, int unit,
			Date[] periodStarts, String[] periodNames, List superPeriods) {
		Calendar periodStartCal = getPeriodStart(minDate, unit);
		switch (unit) {
		case BY_MONTH:
			setMonthPeriods(periodStartCal, nbrPeriods, periodStarts,
					periodNames, superPeriods);
			break;
		case BY_WEEK:
			setWeekPeriods(periodStartCal, nbrPeriods, periodStarts,
					periodNames, superPeriods);
			break;
		case BY_DAY:
			setDayPeriods(periodStartCal, nbrPeriods, periodStarts,
					periodNames, superPeriods);
			break;
		case BY_HOUR:
			setHourPeriods(periodStartCal, nbrPeriods, periodStarts,
					periodNames, superPeriods);
			break;
		case BY_MINUTE:
			setMinutePeriods(periodStartCal, nbrPeriods, periodStarts,
					periodNames, superPeriods);
			break;
		case BY_SECONDS:
			setSecondPeriods(periodStartCal, nbrPeriods, periodStarts,
					periodNames, superPeriods);
			break;
		case BY_MILLIS:
			setMilliPeriods(periodStartCal, nbrPeriods, periodStarts,
					periodNames, superPeriods);
			break;
		}
	}

	/**
	 * A coarser label spanning a run of columns, e.g. a year over months or a day over hours.
	 * outputSVG places it at periodStart × 40 with a width of (periodEnd - periodStart) × 40.
	 */
	private static final class SuperPeriod {

		private String periodName;

		private int periodStart;

		private int periodEnd;

		private Date periodStartDate;

		private Date periodEndDate;

		public SuperPeriod(String periodName, int periodStart, int periodEnd,
				Date periodStartDate, Date periodEndDate) {
			this.periodName = periodName;
			this.periodStart = periodStart;
			this.periodEnd = periodEnd;
			this.periodStartDate = periodStartDate;
			this.periodEndDate = periodEndDate;
		}

		public String getPeriodName() {
			return periodName;
		}

		public int getPeriodStart() {
			return periodStart;
		}

		public int getPeriodEnd() {
			return periodEnd;
		}

		public void setPeriodEnd(int end) {
			this.periodEnd = end;
		}

		public Date getPeriodStartDate() {
			return periodStartDate;
		}

		public Date getPeriodEndDate() {
			return periodEndDate;
		}

	}

	/**
	 * Pads single digits 0 to 9 with a leading zero, e.g. 7 becomes "07"; larger or negative
	 * values are left as they are.
	 */
	private String to2(int i) {
		if (i >= 0 && i < 10) {
			return "0" + i;
		} else {
			return String.valueOf(i);
		}
	}

	/**
	 * Truncates a date to the start of its period by copying the fields down to the unit from a
	 * calendar built on year, month and day. Weeks go to utilities.getMondayOf. Both bounds and
	 * the release widening use this, and an unknown unit gives null.
	 */
	private Calendar getPeriodStart(Date minDate, int unit) {
		Calendar minCal = new ISOCalendar();
		minCal.setTime(minDate);
		Calendar cal;
		switch (unit) {
		case BY_MONTH:
			cal = new ISOCalendar(minCal.get(Calendar.YEAR), minCal
					.get(Calendar.MONTH), 1);
			break;
		case BY_WEEK:
			cal = utilities.getMondayOf(minCal);
			break;
		case BY_DAY:
			cal = new ISOCalendar(minCal.get(Calendar.YEAR), minCal
					.get(Calendar.MONTH), minCal.get(Calendar.DAY_OF_MONTH));
			break;
		case BY_HOUR:
			cal = new ISOCalendar(minCal.get(Calendar.YEAR), minCal
					.get(Calendar.MONTH), minCal.get(Calendar.DAY_OF_MONTH));
			cal.set(Calendar.HOUR_OF_DAY, minCal.get(Calendar.HOUR_OF_DAY));
			break;
		case BY_MINUTE:
			cal = new ISOCalendar(minCal.get(Calendar.YEAR), minCal
					.get(Calendar.MONTH), minCal.get(Calendar.DAY_OF_MONTH));
			cal.set(Calendar.HOUR_OF_DAY, minCal.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, minCal.get(Calendar.MINUTE));
			break;
		case BY_SECONDS:
			cal = new ISOCalendar(minCal.get(Calendar.YEAR), minCal
					.get(Calendar.MONTH), minCal.get(Calendar.DAY_OF_MONTH));
			cal.set(Calendar.HOUR_OF_DAY, minCal.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, minCal.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, minCal.get(Calendar.SECOND));
			break;
		case BY_MILLIS:
			cal = new ISOCalendar(minCal.get(Calendar.YEAR), minCal
					.get(Calendar.MONTH), minCal.get(Calendar.DAY_OF_MONTH));
			cal.set(Calendar.HOUR_OF_DAY, minCal.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, minCal.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, minCal.get(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, minCal.get(Calendar.MILLISECOND));
			break;
		default:
			cal = null;
			break;
		}
		return cal;
	}

	/**
	 * Month names in the selected locale, grouped by year. When the start of the next period falls
	 * in a new year, the open label is closed at index i and a new one opens at i; the last label
	 * always ends at nbrPeriods.
	 */
	private void setMonthPeriods(Calendar startPeriodCal, int nbrPeriods,
			Date[] periodStarts, String[] periodNames, List superPeriods) {
		Calendar yearStart = new ISOCalendar(startPeriodCal.get(Calendar.YEAR),
				0, 1);
		Calendar yearEnd = new ISOCalendar(
				startPeriodCal.get(Calendar.YEAR) + 1, 0, 1);
		periodStarts[0] = startPeriodCal.getTime();
		SuperPeriod superPeriod = new SuperPeriod(String.valueOf(startPeriodCal
				.get(Calendar.YEAR)), 0, 0, yearStart.getTime(), yearEnd
				.getTime());
		superPeriods.add(superPeriod);
		for (int i = 0; i < nbrPeriods; i++) {
			periodNames[i] = getMonth(startPeriodCal.get(Calendar.MONTH));
			startPeriodCal.add(Calendar.MONTH, 1);
			periodStarts[i + 1] = startPeriodCal.getTime();
			String year = String.valueOf(startPeriodCal.get(Calendar.YEAR));
			if (!superPeriod.getPeriodName().equals(year)) {
				superPeriod.setPeriodEnd(i);
				yearStart.add(Calendar.YEAR, 1);
				yearEnd.add(Calendar.YEAR, 1);
				superPeriod = new SuperPeriod(year, i, 0, yearStart.getTime(),
						yearEnd.getTime());
				superPeriods.add(superPeriod);
			}
		}
		superPeriod.setPeriodEnd(nbrPeriods);
	}

	/**
	 * Period names are two-digit week numbers and super-periods are months. The year is added to a
	 * month label only at January, or always for the first label.
	 */
	private void setWeekPeriods(Calendar startPeriodCal, int nbrPeriods,
			Date[] periodStarts, String[] periodNames, List superPeriods) {
		Calendar monthStart = new ISOCalendar(startPeriodCal
				.get(Calendar.YEAR), startPeriodCal.get(Calendar.MONTH), 1);
		Calendar monthEnd = new ISOCalendar(startPeriodCal.get(Calendar.YEAR),
				startPeriodCal.get(Calendar.MONTH), 1);
		monthEnd.add(Calendar.MONTH, 1);
		periodStarts[0] = startPeriodCal.getTime();
		String previousMonth = getMonth(startPeriodCal.get(Calendar.MONTH));
		SuperPeriod superPeriod = new SuperPeriod(previousMonth + " "
				+ startPeriodCal.get(Calendar.YEAR), 0, 0, monthStart.getTime(),
				monthEnd.getTime());
		superPeriods.add(superPeriod);
		for (int i = 0; i < nbrPeriods; i++) {
			periodNames[i] = to2(startPeriodCal.get(Calendar.WEEK_OF_YEAR));
			startPeriodCal.add(Calendar.WEEK_OF_YEAR, 1);
			periodStarts[i + 1] = startPeriodCal.getTime();
			String month = getMonth(startPeriodCal.get(Calendar.MONTH));
			if (!previousMonth.equals(month)) {
				previousMonth = month;
				superPeriod.setPeriodEnd(i);
				monthStart.add(Calendar.MONTH, 1);
				monthEnd.add(Calendar.MONTH, 1);
				superPeriod = new SuperPeriod(
						month
								+ (startPeriodCal.get(Calendar.MONTH) == 0 ? " "
										+ startPeriodCal.get(Calendar.YEAR)
										: ""), i, 0, monthStart.getTime(),
						monthEnd.getTime());
				superPeriods.add(superPeriod);
			}
		}
		superPeriod.setPeriodEnd(nbrPeriods);
	}

	/**
	 * Period names are day-of-month numbers and super-periods are "week/year" labels, with the
	 * year taken from the week's end. weekStart starts from the Monday on or before the first of
	 * the start month and advances seven days at each week change.
	 */
	private void setDayPeriods(Calendar startPeriodCal, int nbrPeriods,
			Date[] periodStarts, String[] periodNames, List superPeriods) {
		Calendar weekStart = new ISOCalendar(
				startPeriodCal.get(Calendar.YEAR), startPeriodCal
						.get(Calendar.MONTH), 1);
		// Set the date to a monday.
		int dayOfWeek = weekStart.get(Calendar.DAY_OF_WEEK);
		if (dayOfWeek != Calendar.MONDAY) {
			weekStart.add(Calendar.DAY_OF_YEAR,
					dayOfWeek == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dayOfWeek);
		}
		Calendar weekEnd = new ISOCalendar(weekStart.get(Calendar.YEAR),
				weekStart.get(Calendar.MONTH), weekStart
						.get(Calendar.DAY_OF_MONTH));
		weekEnd.add(Calendar.DAY_OF_MONTH, 7);
		periodStarts[0] = startPeriodCal.getTime();
		String week = to2(startPeriodCal.get(Calendar.WEEK_OF_YEAR));
		SuperPeriod superPeriod = new SuperPeriod(week + "/"
				+ startPeriodCal.get(Calendar.YEAR), 0, 0, weekStart.getTime(),
				weekEnd.getTime());
		String previousWeek = week;
		superPeriods.add(superPeriod);
		for (int i = 0; i < nbrPeriods; i++) {
			periodNames[i] = String.valueOf(startPeriodCal
					.get(Calendar.DAY_OF_MONTH));
			startPeriodCal.add(Calendar.DAY_OF_MONTH, 1);
			periodStarts[i + 1] = startPeriodCal.getTime();
			week = to2(startPeriodCal.get(Calendar.WEEK_OF_YEAR));
			if (!previousWeek.equals(week)) {
				superPeriod.setPeriodEnd(i);
				weekStart.add(Calendar.DAY_OF_MONTH, 7);
				weekEnd.add(Calendar.DAY_OF_MONTH, 7);
				int year = weekEnd.get(Calendar.YEAR);
				superPeriod = new SuperPeriod(week + "/" + year, i, 0, weekStart
						.getTime(), weekEnd.getTime());
				superPeriods.add(superPeriod);
				previousWeek = week;
			}
		}
		superPeriod.setPeriodEnd(nbrPeriods);
	}

	/**
	 * Period names are hours such as "09h" and super-periods are days written day/month/year, with
	 * the month shifted from Calendar's 0-based value.
	 */
	private void setHourPeriods(Calendar startPeriodCal, int nbrPeriods,
			Date[] periodStarts, String[] periodNames, List superPeriods) {
		Calendar dayStart = new ISOCalendar(startPeriodCal.get(Calendar.YEAR),
				startPeriodCal.get(Calendar.MONTH), startPeriodCal
						.get(Calendar.DAY_OF_MONTH));
		Calendar dayEnd = new ISOCalendar(startPeriodCal.get(Calendar.YEAR),
				startPeriodCal.get(Calendar.MONTH), startPeriodCal
						.get(Calendar.DAY_OF_MONTH));
		dayEnd.add(Calendar.DAY_OF_MONTH, 1);
		periodStarts[0] = startPeriodCal.getTime();
		String day = to2(startPeriodCal.get(Calendar.DAY_OF_MONTH));
		SuperPeriod superPeriod = new SuperPeriod(to2(startPeriodCal
				.get(Calendar.DAY_OF_MONTH))
				+ "/"
				+ to2(startPeriodCal.get(Calendar.MONTH) + 1)
				+ "/"
				+ startPeriodCal.get(Calendar.YEAR), 0, 0, dayStart.getTime(),
				dayEnd.getTime());
		superPeriods.add(superPeriod);
		String previousDay = day;
		for (int i = 0; i < nbrPeriods; i++) {
			periodNames[i] = to2(startPeriodCal.get(Calendar.HOUR_OF_DAY))
					+ "h";
			startPeriodCal.add(Calendar.HOUR_OF_DAY, 1);
			periodStarts[i + 1] = startPeriodCal.getTime();
			day = to2(startPeriodCal.get(Calendar.DAY_OF_MONTH));
			if (!previousDay.equals(day)) {
				superPeriod.setPeriodEnd(i);
				dayStart.add(Calendar.DAY_OF_MONTH, 1);
				dayEnd.add(Calendar.DAY_OF_MONTH, 1);
				superPeriod = new SuperPeriod(to2(startPeriodCal
						.get(Calendar.DAY_OF_MONTH))
						+ "/"
						+ to2(startPeriodCal.get(Calendar.MONTH) + 1)
						+ "/" + startPeriodCal.get(Calendar.YEAR), i, 0,
						dayStart.getTime(), dayEnd.getTime());
				superPeriods.add(superPeriod);
				previousDay = day;
			}
		}
		superPeriod.setPeriodEnd(nbrPeriods);
	}

	/**
	 * Period names are two-digit minutes and super-periods are hours written "HHh
	 * (day/month/year)".
	 */
	private void setMinutePeriods(Calendar periodStartCal, int nbrPeriods,
			Date[] periodStarts, String[] periodNames, List superPeriods) {
		Calendar hourStart = new ISOCalendar(periodStartCal
				.get(Calendar.YEAR), periodStartCal.get(Calendar.MONTH),
				periodStartCal.get(Calendar.DAY_OF_MONTH));
		hourStart.set(Calendar.HOUR_OF_DAY, periodStartCal
				.get(Calendar.HOUR_OF_DAY));
		Calendar hourEnd = new ISOCalendar(periodStartCal.get(Calendar.YEAR),
				periodStartCal.get(Calendar.MONTH), periodStartCal
						.get(Calendar.DAY_OF_MONTH));
		hourEnd.set(Calendar.HOUR_OF_DAY, periodStartCal
				.get(Calendar.HOUR_OF_DAY));
		hourEnd.add(Calendar.HOUR_OF_DAY, 1);
		periodStarts[0] = periodStartCal.getTime();
		String hour = to2(periodStartCal.get(Calendar.HOUR_OF_DAY));
		SuperPeriod superPeriod = new SuperPeriod(to2(periodStartCal
				.get(Calendar.HOUR_OF_DAY))
				+ "h ("
				+ to2(periodStartCal.get(Calendar.DAY_OF_MONTH))
				+ "/"
				+ to2(periodStartCal.get(Calendar.MONTH) + 1)
				+ "/"
				+ periodStartCal.get(Calendar.YEAR) + ")", 0, 0,
				hourStart.getTime(), hourEnd.getTime());
		superPeriods.add(superPeriod);
		String previousHour = hour;
		for (int i = 0; i < nbrPeriods; i++) {
			periodNames[i] = to2(periodStartCal.get(Calendar.MINUTE));
			periodStartCal.add(Calendar.MINUTE, 1);
			periodStarts[i + 1] = periodStartCal.getTime();
			hour = to2(periodStartCal.get(Calendar.HOUR_OF_DAY));
			if (!previousHour.equals(hour)) {
				superPeriod.setPeriodEnd(i);
				hourStart.add(Calendar.HOUR_OF_DAY, 1);
				hourEnd.add(Calendar.HOUR_OF_DAY, 1);
				superPeriod = new SuperPeriod(hour
						+ "h ("
						+ to2(periodStartCal.get(Calendar.DAY_OF_MONTH))
						+ "/"
						+ to2(periodStartCal.get(Calendar.MONTH) + 1)
						+ "/"
						+ periodStartCal.get(Calendar.YEAR) + ")", i, 0,
						hourStart.getTime(), hourEnd.getTime());
				superPeriods.add(superPeriod);
				previousHour = hour;
			}
		}
		superPeriod.setPeriodEnd(nbrPeriods);
	}

	/**
	 * Period names are two-digit seconds and super-periods are minutes written "HH:mm
	 * day/month/year".
	 */
	private void setSecondPeriods(Calendar periodStartCal, int nbrPeriods,
			Date[] periodStarts, String[] periodNames, List superPeriods) {
		Calendar minuteStart = new ISOCalendar(periodStartCal
				.get(Calendar.YEAR), periodStartCal.get(Calendar.MONTH),
				periodStartCal.get(Calendar.DAY_OF_MONTH));
		minuteStart.set(Calendar.HOUR_OF_DAY, periodStartCal
				.get(Calendar.HOUR_OF_DAY));
		minuteStart.set(Calendar.MINUTE, periodStartCal
				.get(Calendar.MINUTE));
		Calendar minuteEnd = new ISOCalendar(periodStartCal
				.get(Calendar.YEAR), periodStartCal.get(Calendar.MONTH),
				periodStartCal.get(Calendar.DAY_OF_MONTH));
		minuteEnd.set(Calendar.HOUR_OF_DAY, periodStartCal
				.get(Calendar.HOUR_OF_DAY));
		minuteEnd.set(Calendar.MINUTE, periodStartCal
				.get(Calendar.MINUTE));
		minuteEnd.add(Calendar.MINUTE, 1);
		periodStarts[0] = periodStartCal.getTime();
		String minute = to2(periodStartCal.get(Calendar.MINUTE));
		SuperPeriod superPeriod = new SuperPeriod(to2(periodStartCal
				.get(Calendar.HOUR_OF_DAY))
				+ ":"
				+ minute
				+ " "
				+ to2(periodStartCal.get(Calendar.DAY_OF_MONTH))
				+ "/"
				+ to2(periodStartCal.get(Calendar.MONTH) + 1)
				+ "/"
				+ periodStartCal.get(Calendar.YEAR), 0, 0,
				minuteStart.getTime(), minuteEnd.getTime());
		superPeriods.add(superPeriod);
		String previousMinute = minute;
		for (int i = 0; i < nbrPeriods; i++) {
			periodNames[i] = to2(periodStartCal.get(Calendar.SECOND));
			periodStartCal.add(Calendar.SECOND, 1);
			periodStarts[i + 1] = periodStartCal.getTime();
			minute = to2(periodStartCal.get(Calendar.MINUTE));
			if (!previousMinute.equals(minute)) {
				superPeriod.setPeriodEnd(i);
				minuteStart.add(Calendar.MINUTE, 1);
				minuteEnd.add(Calendar.MINUTE, 1);
				superPeriod = new SuperPeriod(to2(periodStartCal
						.get(Calendar.HOUR_OF_DAY))
						+ ":"
						+ minute
						+ " "
						+ to2(periodStartCal.get(Calendar.DAY_OF_MONTH))
						+ "/"
						+ to2(periodStartCal.get(Calendar.MONTH) + 1)
						+ "/" + periodStartCal.get(Calendar.YEAR), i, 0,
						minuteStart.getTime(), minuteEnd.getTime());
				superPeriods.add(superPeriod);
				previousMinute = minute;
			}
		}
		superPeriod.setPeriodEnd(nbrPeriods);
	}

	/**
	 * Periods advance by one millisecond, but each period's name is the second field, unpadded;
	 * super-periods are seconds written "HH:mm:ss day/month/year".
	 */
	private void setMilliPeriods(Calendar cal, int nbrPeriods,
			Date[] periodStarts, String[] periodNames, List superPeriods) {
		Calendar secondStart = new ISOCalendar(cal.get(Calendar.YEAR), cal
				.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		secondStart.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
		secondStart.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
		secondStart.set(Calendar.SECOND, cal.get(Calendar.SECOND));
		Calendar secondEnd = new ISOCalendar(cal.get(Calendar.YEAR), cal
				.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		secondEnd.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
		secondEnd.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
		secondEnd.set(Calendar.SECOND, cal.get(Calendar.SECOND));
		secondEnd.add(Calendar.SECOND, 1);
		periodStarts[0] = cal.getTime();
		String second = to2(cal.get(Calendar.SECOND));
		SuperPeriod superPeriod = new SuperPeriod(to2(cal
				.get(Calendar.HOUR_OF_DAY))
				+ ":"
				+ to2(cal.get(Calendar.MINUTE))
				+ ":"
				+ second
				+ " "
				+ to2(cal.get(Calendar.DAY_OF_MONTH))
				+ "/"
				+ to2(cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR),
				0, 0, secondStart.getTime(), secondEnd.getTime());
		superPeriods.add(superPeriod);
		String previousSecond = second;
		for (int i = 0; i < nbrPeriods; i++) {
			periodNames[i] = String.valueOf(cal.get(Calendar.SECOND));
			cal.add(Calendar.MILLISECOND, 1);
			periodStarts[i + 1] = cal.getTime();
			second = to2(cal.get(Calendar.SECOND));
			if (!previousSecond.equals(second)) {
				superPeriod.setPeriodEnd(i);
				secondStart.add(Calendar.SECOND, 1);
				secondEnd.add(Calendar.SECOND, 1);
				superPeriod = new SuperPeriod(to2(cal
						.get(Calendar.HOUR_OF_DAY))
						+ ":"
						+ to2(cal.get(Calendar.MINUTE))
						+ ":"
						+ second
						+ " "
						+ to2(cal.get(Calendar.DAY_OF_MONTH))
						+ "/"
						+ to2(cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR),
						i, 0, secondStart.getTime(), secondEnd.getTime());
				superPeriods.add(superPeriod);
				previousSecond = second;
			}
		}
		superPeriod.setPeriodEnd(nbrPeriods);
	}

	/**
	 * Formats the first day of the given month in a fixed year, so only the month index matters;
	 * the short name follows the selected locale.
	 */
	private String getMonth(int month) {
		SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMM",
				localeSelector.getLocale());
		Calendar cal = new GregorianCalendar(2000, month, 1);
		return monthDateFormat.format(cal.getTime());
	}

	/**
	 * Fixed-width box with the localized no-data message, used when there is no start date; the
	 * text is centered with a dx of the full width.
	 */
	private String noItems() {
		StringBuffer sb = new StringBuffer();
		int width = NO_ITEMS_WIDTH;
		sb.append("    <rect x='0' y='0' width='").append(width).append(
				"' height='500' fill='rgb(150,150,240)' stroke='black' "
						+ "stroke-width='2'/>\n");
		sb
				.append(
						"    <text x='0' y='232' dx='")
				.append(width)
				.append(
						"' dy='20' font-family='Verdana' font-size='24' fill='black' text-anchor='middle'\n")
				.append(
						"          alignment-baseline='middle'>").append(
						utilities.enc(messages.get("burndown_no_data")))
				.append("</text>\n");
		return sb.toString();
	}

	/**
	 * Writes the chart body in drawing order: script, background stripes and labels, y axis and
	 * ticks, x axis at zero, event markers, stacked bars with budget dots and totals, then trend
	 * lines and the release marker. Later elements draw on top of earlier ones.
	 */
	private String outputSVG(Date[] periodStarts, String[] periodNames,
			List<SuperPeriod> superPeriods) {
		TextUtilities textUtilities = new TextUtilities();

		StringBuffer sb = new StringBuffer();
		// The first and last boundaries give the time span that getX maps event dates onto.
		Date chartStartDate = periodStarts[0];
		Date chartEndDate = periodStarts[periodStarts.length - 1];
		boolean isLinkAnchorImplementation = "ANCHOR".equals(extLinkImpl);
		boolean isLinkDomImplemenation = "DOM".equals(extLinkImpl);
		if (!isLinkAnchorImplementation && !isLinkDomImplemenation) {
			isLinkAnchorImplementation = true;
			isLinkDomImplemenation = false;
		}
		sb.append("  <defs>\n");
		sb.append("   <script type=\"text/ecmascript\"> <![CDATA[\n");
		// The DOM link style needs a script that sends the parent window to the item page within
		// the current conversation; the anchor style needs none.
		if (isLinkDomImplemenation) {
			sb
					.append(
							"    <!-- ECMAScript to change the URL of parent of the SVG -->\n")
					.append("      function goToItem(itemId) {\n").append(
							"        window.parent.location='/lean/item.seam?cid=")
					.append(conversation.getId()).append("&itemId=").append(
							"' + itemId;\n");
			sb.append("      }\n");
		}
		sb.append("    ]]> </script>\n");
		sb.append("  </defs>");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		int chartWidth = getChartWidth(periodNames.length);
		sb.append("  <desc>").append(utilities.enc(messages.get("burndown_desc"))).append("</desc>\n");
		sb.append("  <g transform='scale(1)'>\n");
		sb.append("    <g transform='translate(50,18)'>\n");
		sb.append("      <g id='background'>\n");
		sb.append("        <rect x='0' y='0' width='").append(chartWidth)
				.append("' height='400' fill='white'/>\n");
		for (SuperPeriod sp : superPeriods) {
			int x = sp.getPeriodStart() * 40;
			int dx = (sp.getPeriodEnd() - sp.getPeriodStart()) * 40;
			sb.append("        <text x='").append(x).append("' y='420' dx='")
					.append(dx).append("' dy='15' class='superPeriod'>");
			sb.append(utilities.enc(sp.getPeriodName())).append("</text>\n");
		}
		boolean even = true;
		int x = 0;
		for (int i = 0; i < periodNames.length; i++) {
			sb.append("        <rect x='").append(x).append(
					"' y='0' width='40' height='400' fill='").append(
					even ? "lightgrey" : "darkgrey").append(
					"' opacity='.5'/>\n");
			sb.append("        <text x='").append(x).append(
					"' y='400' dx='40' dy='15' class='period'>").append(
					utilities.enc(periodNames[i])).append("</text>\n");
			x += 40;
			even = !even;
		}
		sb.append("      </g>\n");
		sb.append("      <g id='yAxis' stroke='black'>\n");
		sb.append("        <desc>y Axis</desc>\n");
		sb.append("        <title>").append(utilities.enc(messages.get("burndown_nbr_hours")))
				.append("</title>\n");
		sb.append("        <g stroke-width='2'>\n");
		sb
				.append(
						"          <line x1='0' y1='400' x2='0' y2='-15' stroke-width='2'/>\n")
				.append(
						"          <line x1='-5' y1='-5' x2='0' y2='-15' stroke-width='2'/>\n")
				.append(
						"          <line x1='0' y1='-15' x2='5' y2='-5' stroke-width='2'/>\n");
		sb.append("        </g>\n");
		// The largest stacked baseline total and the most negative stacked extra total over all
		// periods decide the y-axis range.
		int positiveMax = 0;
		int negativeMax = 0;
		for (Map<Item, ItemStateAndActuals> iss : chartData.itemStates) {
			int positiveTotal = 0;
			int negativeTotal = 0;
			for (Entry<Item, ItemStateAndActuals> entry : iss.entrySet()) {
				ItemStateAndActuals isaa = entry.getValue();
				ItemState is = isaa.getItemState();
				if (chartData.baselineItemIds != null
						&& !chartData.baselineItemIds.contains(is.getItem()
								.getId())) {
					negativeTotal -= is.getEtc();
				} else {
					positiveTotal += is.getEtc();
				}
			}
			if (positiveMax < positiveTotal) {
				positiveMax = positiveTotal;
			}
			if (negativeMax > negativeTotal) {
				negativeMax = negativeTotal;
			}
		}
		// The release point's height on the baseline line is also fitted into the range so its
		// marker is not drawn off-scale.
		if (chartData.releaseX != null) {
			int releaseY;
			releaseY = (int) Math
					.round(chartData.baselineCoefs[0]
							* chartData.releaseX + chartData.baselineCoefs[1]);
			if (releaseY > 0) {
				if (positiveMax < releaseY) {
					positiveMax = releaseY;
				}
			} else {
				if (negativeMax > releaseY) {
					negativeMax = releaseY;
				}
			}
		}
		int positiveTop;
		int negativeTop;
		int step;
		// Very close values use a fixed range of 10 with a step of 1.
		if (positiveMax - negativeMax < 10) {
			positiveTop = 10;
			if (negativeMax < 0) {
				negativeTop = -10;
			} else {
				negativeTop = 0;
			}
			step = 1;
		} else {
			String maxString = String.valueOf(Math
					.round(positiveMax - negativeMax));
			// A two-digit span rounds each side up to tens and ticks every 10. E.g. positiveMax 37
			// and negativeMax -12 give 40 + 20 = 60 here; the negative part then becomes -20, so
			// the axis runs from -20 to 40.
			if (maxString.length() == 2) {
				positiveTop = (int) (Math.ceil(positiveMax / 10.) * 10.)
						+ (int) (Math.ceil(-negativeMax / 10.) * 10.);
				step = 10;

			} else {
				// Round to upper number: maxString.substring(0,2) +2
				positiveTop = Integer.parseInt(maxString.substring(0, 2));
				positiveTop += 2;
				step = (int) Math.ceil(positiveTop / 200.) * 20;
				for (int i = 2; i < maxString.length(); i++) {
					positiveTop *= 10;
					step *= 10;
				}
			}
			// The negative side is rounded up the same way. positiveTop was sized for the whole
			// span, so adding the negative bottom leaves the top of the positive side.
			if (negativeMax < 0) {
				String negString = String.valueOf(Math.round(-negativeMax));
				if (negString.length() <= 2) {
					negativeTop = (int) (Math.ceil(-negativeMax / 10.) * 10.);
				} else {
					// Round up
					negativeTop = Integer.parseInt(negString.substring(0, 2));
					negativeTop += 1;
					for (int i = 2; i < negString.length(); i++) {
						negativeTop *= 10;
					}
				}
				negativeTop = -negativeTop;
				// Add the decreasing hours
				positiveTop += negativeTop;
			} else {
				negativeTop = 0;
			}

		}
		// 400 pixels cover the whole axis. E.g. -20..40 gives total 60, a scale of 6.67 pixels per
		// hour and yZero = round(400 - 20/60 × 400) = 267.
		int total = positiveTop - negativeTop;
		double scale = (double) 400 / (double) total;

		sb.append("      <g id='xAxis' stroke='black'>\n");
		sb.append("        <desc>x Axis</desc>\n");
		sb.append("        <title>").append(utilities.enc(messages.get("burndown_time"))).append("</title>\n");
		int yZero = (int) Math
				.round(400 + (double) negativeTop / (double) total * 400);
		sb.append("        <line x1='0' y1='").append(yZero).append("' x2='")
				.append(chartWidth + 12).append("' y2='").append(yZero).append(
						"' stroke-width='2'/>\n");
		sb.append("        <line x1='").append(chartWidth + 2).append("' y1='")
				.append(yZero - 5).append("' x2='").append(chartWidth + 12)
				.append("' y2='").append(yZero).append(
						"' stroke-width='2'/>\n");
		sb.append("        <line x1='").append(chartWidth + 12).append("' y1='")
				.append(yZero).append("' x2='").append(chartWidth + 2).append(
						"' y2='").append(yZero + 5).append(
						"' stroke-width='2'/>\n");
		sb.append("      </g>\n");
		sb.append("        <g stroke-width='1'>\n");
		// One tick and label per step from the bottom to the top, at y = 400 minus the step's
		// share of the axis height.
		for (int currentStep = negativeTop; currentStep <= positiveTop; currentStep += step) {
			int y = (int) Math.round(400 - (double) (currentStep - negativeTop)
					/ (double) total * 400);
			sb.append("          <line x1='-5' y1='").append(y).append("' x2='0' y2='").append(y).append("'/>\n");
			sb.append("          <text x='-85' y='").append(y - 12)
					.append(
							"' dx='50' dy='15' font-family='Verdana' font-size='12'  text-anchor='right'\n").append(
							"                alignment-baseline='middle'>").append(
							new TextUtilities()
							.getShortNumberString(currentStep)).append("</text>\n");
		}
		sb.append("        </g>\n");
		sb.append("      </g>\n");
		
		// Each event is a dashed vertical line at its time position, with its date and encoded
		// text as a tooltip.
		for (EventVO event : getEvents()) {
			sb.append("      <path d=\"M ").append(round2(getX(event.getDate(), chartStartDate, chartEndDate))).append(" 0 l 0 ")
			  .append(400).append("\" fill=\"none\" stroke-width=\"2\" stroke=\"#404040\" stroke-dasharray=\"5,3\">\n");
			sb.append("        <title>")
				.append(sdf.format(event.getDate()))
				.append(": ").append(utilities.enc(event.getText()))
				.append("</title>\n");
			sb.append("      </path>\n");
		}


		sb.append("      <g stroke='black'>\n");
		// Holds the previous period's map so each item's ETC can be compared with the one before
		// it for the budget dots.
		Map<Item, ItemStateAndActuals> previousMap = null;
		x = 0;
		for (Map<Item, ItemStateAndActuals> iss : chartData.itemStates) {
			StringBuffer circles = new StringBuffer();
			double totalPositive = 0;
			double totalNegative = 0;
			int previousTotalPositiveHeight = 0;
			int previousTotalNegativeHeight = 0;
			for (Entry<Item, ItemStateAndActuals> entry : iss.entrySet()) {
				ItemStateAndActuals isaa = entry.getValue();
				ItemState is = isaa.getItemState();
				Double actuals = isaa.getActuals();
				// Must round to give exactly the same as the text at the top
				// (round vs (int))
				int height = (int) Math.round((is.getEtc() * scale));
				String color = chartData.colors.get(chartData.itemIndexes
						.get(is.getItem().getId()) - 1);
				double yStart;
				// Extra items stack downward from the zero line and baseline items stack upward.
				// E.g. with yZero 267, a baseline bar 40 high starts at 227 and the next, 20 high,
				// at 267 - 20 - 40 = 207.
				if (chartData.baselineItemIds != null
						&& !chartData.baselineItemIds.contains(is.getItem().getId())) {
					yStart = yZero + previousTotalNegativeHeight;
					previousTotalNegativeHeight += height;
					totalNegative += is.getEtc();
				} else {
					yStart = yZero - height - previousTotalPositiveHeight;
					previousTotalPositiveHeight += height;
					totalPositive += is.getEtc();
				}
				if (isLinkAnchorImplementation) {
					sb.append("    <a xlink:href='/lean/item.seam?itemId=")
							.append(is.getItem().getId()).append("'>\n");
				} else {
					sb
							.append(
									"    <g cursor='pointer' onclick=\"goToItem('")
							.append(is.getItem().getId()).append("');\">");
				}
				sb.append("<rect x='").append(x + 10).append("' y='").append(
						yStart).append("' width='15' height='").append(height)
						.append("' fill='").append(color).append("'/>");
				sb.append("<title>[").append(utilities.enc(is.getShortName()))
						.append("] ").append(
								utilities.enc(is.getName())).append(
								" (").append(is.getEtc()).append(" ")
								.append(utilities.enc(messages.get("burndown_hours")))
								.append(
										actuals > 0 ? ", "
												+ utilities.enc(messages.get("burndown_actuals")) + " = "
												+ textUtilities
														.getStringWithDecimals(
																actuals, 2) : "")
								.append(")").append("</title>");
				// The dot compares the ETC planned in the previous period with this period's ETC
				// plus the actual hours spent. E.g. a previous ETC of 20 against 12 + 10 = 22 is
				// +10% and red, and 8 + 8 = 16 is -20% and yellow. A previous ETC of 0 counts as
				// +100%, and an item with no previous state gets a grey dot with no message.
				if (actuals > 0) {
					// If the estimation has increased compared to what was
					// planned for the previous period, then something went
					// wrong: either the estimation was bad or the developer
					// worked extra...
					// This is not to be mistaken with scope creeping that is
					// continuously considered.
					Double previousETC;
					if (previousMap == null) {
						previousETC = null;
					} else {
						ItemStateAndActuals previousISAA = previousMap.get(is.getItem());
						if (previousISAA == null) {
							previousETC = null;
						} else {
							previousETC = previousISAA.getItemState().getEtc();
						}
					}
					String dotColor;
					String message;
					if (previousETC == null) {
						dotColor = "grey";
						message = null;
					} else {
						double newBudget = is.getEtc() + actuals;
						double diffBudget;
						if (previousETC == 0) {
							diffBudget = 100;
						} else {
							diffBudget = (newBudget - previousETC)
									/ previousETC * 100;
						}
						String diffBudgetString = (diffBudget > 0 ? "+" : "")
								+ textUtilities.getStringWithDecimals(
										diffBudget, 1) + "%";
						message = messages.get("burndown_budget") + " "
								+ diffBudgetString;
						if (diffBudget <= -10) {
							dotColor = "yellow";
						} else if (diffBudget >= 10) {
							dotColor = "red";
						} else {
							dotColor = "green";
						}
					}
					// The dot sits just right of the bar, at its mid-height.
					circles.append("<circle cx='").append(x + 25).append("' cy='").append(yStart + (double) height / (double) 2)
					  .append("' r='3' fill='").append(dotColor).append("'>");
					circles.append("<title>")
					  .append(textUtilities.getStringWithDecimals(actuals, 2))
					  .append(" ").append(utilities.enc(messages.get("burndown_hours")))
					  .append((message != null) ? (", " + message) : "").append("</title>");
					circles.append("</circle>");
				}
				if (isLinkAnchorImplementation) {
					sb.append("    </a>\n");
				} else {
					sb.append("    </g>\n");
				}
			}
			// The dots are appended after all of the period's bars so no bar covers them.
			sb.append(circles.toString());
			// Total labels go above the positive stack and below the negative stack, showing the
			// unrounded ETC sums rounded once.
			if (totalPositive > 0) {
				sb
						.append(
								"        <text x='").append(x)
						.append("' y='")
						.append(
								yZero - 20 - previousTotalPositiveHeight)
						.append(
								"' dx='25' dy='15' font-family='Verdana' font-size='10' text-anchor='middle'\n")
						.append(
								"                alignment-baseline='middle'");
				sb.append(">").append(
						new TextUtilities()
								.getShortNumberString(Math.round(totalPositive)))
						.append("</text>\n");
			}
			if (totalNegative > 0) {
				sb
						.append(
								"        <text x='").append(x)
						.append("' y='")
						.append(
								yZero + previousTotalNegativeHeight)
						.append(
								"' dx='25' dy='15' font-family='Verdana' font-size='10' text-anchor='middle'\n")
						.append(
								"                alignment-baseline='middle'");
				sb.append(">").append(
						new TextUtilities()
								.getShortNumberString(Math.round(totalNegative)))
						.append("</text>\n");
			}
			x += 40;
			previousMap = iss;
		}
		// Trend lines and the release marker come last; an exception here is only printed, so the
		// bars already written still appear.
		try {
			sb
					.append(drawLine(negativeTop, positiveTop, scale,
							chartData.baselineCoefs, yZero));
			// Draw a line for the extra items.
			if (chartData.extraCoefs != null) {
				sb
						.append(drawLine(negativeTop, positiveTop, scale,
								chartData.extraCoefs, yZero));
			}
			// The release marker sits at releaseX columns along the baseline line, with the
			// release date as its tooltip.
			if (chartData.releaseX != null) {
				sb
						.append(
								"        <circle cx='").append(
										chartData.releaseX.doubleValue() * 40)
						.append("' cy='").append(
								getChartY(chartData.baselineCoefs, chartData.releaseX.doubleValue(),
										scale, yZero))
						.append("' r='5' fill='yellow'>");
				sb.append(
						"        <title>")
						.append(sdf.format(chartData.releaseDate))
						.append("</title>");
				sb
						.append(
								"        </circle>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.append("      </g>\n");
		sb.append("    </g>\n");
		sb.append("  </g>\n");
		return sb.toString();
	}
	
	/**
	 * Places a date in proportion to its time between the chart bounds. The plot width is the
	 * chart width minus the legend, i.e. nbrPeriods × 40, so an event halfway through the span
	 * lands at half the plot width.
	 */
	private double getX(Date date, Date chartStartDate, Date chartEndDate) {
		double width = chartData.width - Y_LEGEND_WIDTH;
		double relativePosition = (double)(date.getTime() - chartStartDate.getTime()) / (double)(chartEndDate.getTime() - chartStartDate.getTime());
		return width * relativePosition;
	}

	/**
	 * Clips a fitted line to the y-axis range. A flat line outside the range draws nothing.
	 * Otherwise it starts where the line enters the range, e.g. coefficients (-10, 60) with top 40
	 * start at x = (40-60)/-10 = 2. A line that only enters after the last period is skipped.
	 */
	private String drawLine(int negativeTop, int positiveTop, double scale,
			double[] coefs, double yZero) {
		if ((coefs[1] < negativeTop || coefs[1] > positiveTop)
				&& coefs[0] == 0) {
			return "";
		} else {
			double minX;
			double minY = coefs[1];
			if (minY < negativeTop) {
				minX = (negativeTop - coefs[1]) / coefs[0];
			} else if (minY > positiveTop) {
				minX = (positiveTop - coefs[1]) / coefs[0];
			} else {
				minX = 0;
			}
			if (minX > chartData.nbrPeriods) {
				// The line only enters the chart after its last period.
				return "";
			}
			double maxX;
			// Draw the line up to releaseX, if it exists.
			if (chartData.releaseX == null) {
				double maxY = chartData.nbrPeriods * coefs[0] + coefs[1];
				if (maxY < negativeTop) {
					maxX = (negativeTop - coefs[1]) / coefs[0];
				} else if (maxY > positiveTop) {
					maxX = (positiveTop - coefs[1])/coefs[0];
				} else {
					maxX = chartData.nbrPeriods;
				}
			} else {
				maxX = chartData.releaseX.doubleValue();
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<line x1='").append(40 * minX).append("' y1='")
					.append(getChartY(coefs, minX, scale, yZero)).append("' x2='").append(40 * maxX)
					.append("' y2='").append(getChartY(coefs, maxX, scale, yZero)).append("'/>\n");
			return sb.toString();
		}
	}

	/**
	 * Converts a line value to a pixel row by going up from the zero line. E.g. yZero 267 and
	 * scale 6.67 put 30 hours at round(267 - 200) = 67.
	 */
	private double getChartY(double[] coefs, double x, double scale, double yZero) {
		return Math.round(yZero - (coefs[0] * x + coefs[1]) * scale);		
	}

	/**
	 * Palette of 343 colors: each channel takes 2, 4 … 14 and each level is written as a doubled
	 * hex digit, blue varying fastest. E.g. r=2, g=4, b=14 gives "#2244ee" and index 0 is
	 * "#222222".
	 */
	public static final String[] COLORS = new String[7 * 7 * 7];

	static {
		int i = 0;
		for (int r = 2; r < 16; r += 2) {
			for (int g = 2; g < 16; g += 2) {
				for (int b = 2; b < 16; b += 2) {
					COLORS[i++] = "#"
							+ (r > 9 ? (char) ('a' + (r - 10))
									: (char) ('0' + r))
							+ (r > 9 ? (char) ('a' + (r - 10))
									: (char) ('0' + r))
							+ (g > 9 ? (char) ('a' + (g - 10))
									: (char) ('0' + g))
							+ (g > 9 ? (char) ('a' + (g - 10))
									: (char) ('0' + g))
							+ (b > 9 ? (char) ('a' + (b - 10))
									: (char) ('0' + b))
							+ (b > 9 ? (char) ('a' + (b - 10))
									: (char) ('0' + b));
				}
			}
		}
	}

	/**
	 * Item indexes start at 1, so the first item gets COLORS[1]; index 343 wraps back to
	 * COLORS[0].
	 */
	private String getSVGColor(int colorIndex) {
		return COLORS[colorIndex % NBR_COLORS];
	}

	/**
	 * The later of getLatestDate and every event date; getLatestDate must not be null, since
	 * before() is called on it.
	 */
	private Date getLatestDateWithEvents() {
		Date latestDate = getLatestDate();
		for (EventVO event : getEvents()) {
			if (latestDate.before(event.getDate())) {
				latestDate = event.getDate();
			}
		}
		return latestDate;
	}

	/**
	 * A null result makes the chart show the no-data box.
	 */
	protected abstract Date getStartDate();

	protected abstract Date getLatestDate();

	/**
	 * Items live at the given instant; called once for each period end and once at the baseline
	 * date.
	 */
	protected abstract List<ItemState> getItemStates(Date date);

	/**
	 * Weekly activity reports between two week-year/week pairs; their hours are spread over the
	 * periods.
	 */
	protected abstract List<ItemActivityReport> getItemActivityReports(
			int startYear, int startWeek, int endYear, int endWeek);

	/**
	 * Date whose items count as baseline; null means no baseline/extra split.
	 */
	protected abstract Date getBaseline();
	
	protected abstract List<EventVO> getEvents();

	/**
	 * With create = false, the "ItemChanged" event only reaches an instance that already exists.
	 * Dropping the cache makes the next getter rebuild all chart data.
	 */
	@Observer(value = "ItemChanged", create = false)
	public void updatedItem() {
		resetChartData();
	}
	
	protected void resetChartData() {
		chartData = null;
	}

	/**
	 * Lifecycle hook for EJB removal and Seam destroy; it does no cleanup of its own.
	 */
	@Remove
	@Destroy
	public void remove() {
	}

}
