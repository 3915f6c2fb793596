/*
 * Stand-in for the jamlab library's Polyfit (not served by Maven Central): a least-squares
 * polynomial fit of y over x, handed on to commons-math3. The coefficients come highest degree
 * first, so a degree-1 fit gives {slope, intercept}.
 */
package jamlab;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

public class Polyfit {

	private final double[] coefficients;

	public Polyfit(double[] x, double[] y, int degree) throws Exception {
		if (x.length != y.length || x.length <= degree) {
			throw new Exception("Polyfit needs more points than the degree, and as many x as y");
		}
		WeightedObservedPoints points = new WeightedObservedPoints();
		for (int i = 0; i < x.length; i++) {
			points.add(x[i], y[i]);
		}
		double[] lowestFirst = PolynomialCurveFitter.create(degree).fit(points.toList());
		coefficients = new double[lowestFirst.length];
		for (int i = 0; i < lowestFirst.length; i++) {
			coefficients[i] = lowestFirst[lowestFirst.length - 1 - i];
		}
	}

	public double[] getPolynomialCoefficients() {
		return coefficients;
	}
}
