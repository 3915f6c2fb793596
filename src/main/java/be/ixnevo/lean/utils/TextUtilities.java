/*
 * Formats numbers and durations for the charts, the boards and the velocity captions, and checks
 * strings for blankness.
 */
package be.ixnevo.lean.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TextUtilities {

	/**
	 * The number with exactly the given count of decimals, a dot as separator: 12.5 with 1 gives "12.5"
	 */
	public String getStringWithDecimals(double number, int decimals) {
		StringBuilder pattern = new StringBuilder("0");
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++) {
				pattern.append('0');
			}
		}
		return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(number);
	}

	/**
	 * A short label for an axis: 950 stays "950", 1500 gives "1.5k", 2000000 gives "2M"
	 */
	public String getShortNumberString(long number) {
		long absolute = Math.abs(number);
		if (absolute >= 1000000) {
			return trim(getStringWithDecimals(number / 1000000.0, 1)) + "M";
		}
		if (absolute >= 1000) {
			return trim(getStringWithDecimals(number / 1000.0, 1)) + "k";
		}
		return String.valueOf(number);
	}

	/**
	 * A duration given in milliseconds, in hours and minutes: 5400000 gives "1h 30m"
	 */
	public String getTimeStringInHours(long millis) {
		long minutes = Math.round(Math.abs(millis) / 60000.0);
		String sign = millis < 0 && minutes > 0 ? "-" : "";
		return sign + (minutes / 60) + "h " + (minutes % 60) + "m";
	}

	public boolean isBlankOrNull(String text) {
		return text == null || text.trim().length() == 0;
	}

	private String trim(String decimal) {
		return decimal.endsWith(".0") ? decimal.substring(0, decimal.length() - 2) : decimal;
	}
}
